package android.app.wallpaper;

/**
 * Test host fix: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in a method
 * signature, and android-all for SDK 35 lacks it, so every WallpaperManager use would fail to load.
 */
public final class WallpaperDescription {
}
