package com.squareup.picasso;

/**
 * Not part of Picasso: lives in its package to reach the package-private memory cache.
 */
public class PicassoTools {

    /**
     * Empties the in-memory cache, so images are loaded again (e.g. after an icon pack change).
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
