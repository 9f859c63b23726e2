/*
 * Static helpers for the launcher's Android plumbing: bitmap and unit conversion, zip archives,
 * copying the Realm database and preference backups between private storage and external storage,
 * clipboard access, toasts and snackbars, speed dial, dialpad translations and color work. Most
 * methods reach the platform through the application singleton returned by App.get(), so they only
 * work once that exists. The storage helpers share one layout: a cache/userfiles folder under the
 * private files directory, or cache/t9l on external storage when Config.LOAD_FROM_SD_ENABLED is
 * set. The only shared mutable state is the last toast. Most failures are caught and logged, so
 * callers see null, false, an empty string or a returned file that may not have been written,
 * rather than an exception.
 */
package se.dw.rocketlauncher.Utilities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.Config;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.objects.launchitem.ContactInfo;
import se.dw.rocketlauncher.settings.Settings;

/**
 * Holds no instance state; every member is static.
 */
public class Utilities
{
	/**
	 * Log tag used by the storage and zip helpers.
	 */
	private static final String TAG = "[Utilities]";
	/**
	 * The most recently shown toast, kept so the next showToast call can cancel it before showing
	 * its own.
	 */
	private static Toast toast;

	/**
	 * Allow-list for restoreSharedPreferences: a class name read from the backup stream that is
	 * not here makes the read fail. Number is needed because deserializing an Integer, Long or
	 * Float also resolves its superclass descriptor.
	 */
	private static final Set<String> PREFERENCE_BACKUP_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap",
			"java.util.HashSet",
			"java.lang.String",
			"java.lang.Boolean",
			"java.lang.Number",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Float"));

	/**
	 * Scales the whole bitmap into a new bitmap of the given size, with filtering. Note the
	 * argument order is height before width. Example: a 200x100 source with newHeight 50 and
	 * newWidth 100 gives scale factors 0.5 and 0.5.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth)
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

		return resizedBitmap;
	}
	
	/**
	 * Builds the same scale matrix as getResizedBitmap without creating a bitmap, for callers that
	 * draw with the matrix themselves.
	 */
	public static Matrix getResizedMatrix(Bitmap bitmapOrg, int newHeight, int newWidth)
	{
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		return matrix;
	}

	public static int dpToPx(int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.get().getResources().getDisplayMetrics());
	}
	
	/**
	 * Divides by the whole number of pixels in one dp, so the result is truncated. Example: where
	 * 1dp is 3px, 100px gives 33. The zero check guards densities where 1dp rounds down to 0px.
	 */
	public static int pxToDp(int px)
	{
		int dp_to_px = dpToPx(1);

		if (dp_to_px == 0)
			return 0;

		return (px / dp_to_px);
	}

	/**
	 * Looks up the platform's status bar dimension by name and returns 0 when the resource does
	 * not exist.
	 */
	public static int getStatusBarHeight()
	{
		int result = 0;
		int resourceId = App.get().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = App.get().getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * A BitmapDrawable returns its own bitmap, not a copy. Any other drawable is rendered at its
	 * intrinsic size into a new ARGB_8888 bitmap, so it needs a positive intrinsic width and
	 * height.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable)
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Each entry is named after the text following the last "/" of the file's absolute path, so
	 * folders are flattened. Two inputs with the same file name give a duplicate entry, which
	 * ZipOutputStream rejects. Any exception prints a stack trace and makes the method return null
	 * instead of the archive.
	 */
	public static File zip(File[] files, File zippedFile)
	{
		int bufferSize = 1024;
		try
		{
			BufferedInputStream origin = null;
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zippedFile)));
			try
			{
				byte data[] = new byte[bufferSize];
				for (int i = 0; i < files.length; i++)
				{
					FileInputStream fi = new FileInputStream(files[i]);
					origin = new BufferedInputStream(fi, bufferSize);
					try
					{
						// Entry name is the bare file name, for example "/data/x/a.txt" becomes
						// "a.txt".
						ZipEntry entry = new ZipEntry(files[i].getAbsolutePath().substring(
								files[i].getAbsolutePath().lastIndexOf("/") + 1));
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, bufferSize)) != -1)
						{
							out.write(data, 0, count);
						}
					} finally
					{
						origin.close();
					}
				}
			} finally
			{
				out.close();
			}
		} catch (Exception exception)
		{
			exception.printStackTrace();
			return null;
		}

		return zippedFile;
	}

	/**
	 * Extracts every entry beneath outputFile, creating the directory first. Errors are only
	 * logged, so the caller cannot tell a partial extraction from a complete one.
	 */
	public static void unzip(File zipFile, File outputFile)
	{
		try
		{
			File outputDir = new File(outputFile.getAbsolutePath());
			if (outputDir.isDirectory() == false)
			{
				outputDir.mkdirs();
			}

			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			try
			{
				ZipEntry ze;
				// The trailing separator keeps a sibling such as "out2" from passing the prefix
				// test meant for "out".
				String outputDirPath = outputDir.getCanonicalPath() + File.separator;

				while ((ze = zis.getNextEntry()) != null)
				{
					String outPath = outputFile + "/" + ze.getName();

					// Skip entries that would end up outside the output directory
					if (!new File(outPath).getCanonicalPath().startsWith(outputDirPath))
						continue;

					if (ze.isDirectory())
					{
						File dir = new File(outPath);
						if (dir.isDirectory() == false)
						{
							dir.mkdirs();
						}
					} else
					{
						FileOutputStream fout = new FileOutputStream(outPath, false);

						try
						{
							// Copies one byte at a time; read returns -1 at the end of the current
							// entry, not of the whole archive.
							for (int c = zis.read(); c != -1; c = zis.read())
							{
								fout.write(c);
							}

							zis.closeEntry();

						} finally
						{
							fout.close();
						}
					}
				}
			} finally
			{
				zis.close();
			}
		} catch (Exception exception)
		{
			Log.e(TAG, "Unzip exception", exception);
		}
	}

	/**
	 * Assumes the vibrator service is present and the app may use it.
	 */
	public static void vibrate(int millis)
	{
		Vibrator v = (Vibrator) App.get().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(millis);
	}

	/**
	 * Copies the private default.realm to the cache/userfiles path, or to external storage when
	 * that is enabled, and returns the copy. On an IO error it returns null.
	 */
	public static File copyRealm()
	{
		String realmPath = App.get().getFilesDir() + "/cache/userfiles/default.realm";

		if (Config.LOAD_FROM_SD_ENABLED)
			realmPath = Environment.getExternalStorageDirectory() + "/cache/t9l/default.realm";
		
		try
		{
			Log.i(TAG, "copying default.realm Int->SDc");
			InputStream is = App.get().openFileInput("default.realm");
			File realmFile = new File(realmPath);
			// mkdirs on the full path creates the parent folders and also a directory at the
			// target itself. The exists/delete step removes that empty leaf so a file can be
			// written in its place.
			realmFile.mkdirs();
			if (realmFile.exists())
			{
				realmFile.delete();
			}
			OutputStream out;
			out = new FileOutputStream(realmFile);
			copyFile(is, out);
			is.close();
			out.close();
			return realmFile;
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Deletes stale lock files, then makes sure a private default.realm is present. When it is
	 * missing and external loading is enabled, the external copy is brought in if it exists.
	 * Returns the private file when it exists or the external branch ran without an IO error, even
	 * if there was nothing to copy. Returns null when the file is missing and external loading is
	 * off, or when the copy fails.
	 */
	public static File checkForRealm()
	{
		File checkForLockFile = App.get().getFileStreamPath("default.realm.lock");
		if (checkForLockFile.exists() == true)
		{
			Log.i(TAG, "Found internal realm lock file.... deleting...");
			checkForLockFile.delete();
		}

		if (Config.LOAD_FROM_SD_ENABLED)
		{
			checkForLockFile = new File(Environment.getExternalStorageDirectory() + "/cache/t9l/default.realm.lock");
			if (checkForLockFile.exists() == true)
			{
				Log.i(TAG, "Found external realm lock file.... deleting...");
				checkForLockFile.delete();
			}
		}

		File realmFile = App.get().getFileStreamPath("default.realm");
		if (realmFile.exists() == false)
		{
			if (Config.LOAD_FROM_SD_ENABLED)
			{
				Log.i(TAG, "default.realm DOES NOT exist in appdir, check for sdcard");
				try
				{
					File sdRealmFile = new File(Environment.getExternalStorageDirectory() + "/cache/t9l/default.realm");
					if (sdRealmFile.exists() == true)
					{
						Log.i(TAG, "copying default.realm SDc->Int");
						InputStream is = new FileInputStream(sdRealmFile);
						OutputStream out = App.get().openFileOutput("default.realm", Context.MODE_PRIVATE);
						copyFile(is, out);
						is.close();
						out.close();
						return realmFile;
					} else
						return realmFile;
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}

				return null;
			} else
				return null;
		} else
		{
			Log.i(TAG, "default.realm exists in private appdir");
			return realmFile;
		}
	}
	
	/**
	 * Asks Realm to delete its file, then removes the private database and lock file, and the
	 * external database copy when external loading is enabled.
	 */
	public static void removeRealm()
	{
		Log.i(TAG, "Removing realm file.");
		Realm.deleteRealmFile(App.get());
		File realmfile = App.get().getFileStreamPath("default.realm");
		if (realmfile.exists() == true)
			realmfile.delete();

		File lockfile = App.get().getFileStreamPath("default.realm.lock");
		if (lockfile.exists() == true)
			lockfile.delete();

		if (Config.LOAD_FROM_SD_ENABLED)
		{
			realmfile = new File(Environment.getExternalStorageDirectory() + "/cache/t9l/default.realm");
			if (realmfile.exists() == true)
				realmfile.delete();
		}
	}
	
	public static String getDataDirectory()
	{
		return App.get().getFilesDir().getAbsolutePath();
	}

	/**
	 * Serializes the map from getAll() of the app's preferences to clickcount.backup. The file is
	 * returned even when writing failed, so its existence alone does not prove a complete backup.
	 */
	public static File backupSharedPreferences()
	{
		String backupPath = App.get().getFilesDir() + "/cache/userfiles/clickcount.backup";

		if (Config.LOAD_FROM_SD_ENABLED)
			backupPath = Environment.getExternalStorageDirectory() + "/cache/t9l/clickcount.backup";
		
		Log.i(TAG, "Backing up shared preferences.");
		File file = new File(backupPath);
		// Same mkdirs-then-delete step as copyRealm: the parents are created and the leaf
		// directory removed before writing.
		file.mkdirs();
		if (file.exists())
		{
			file.delete();
		}

		ObjectOutputStream output = null;
		try
		{
			output = new ObjectOutputStream(new FileOutputStream(file));
			output.writeObject(App.get().getSharedPreferences().getAll());
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (output != null)
				{
					output.flush();
					output.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * Restores from the given file, or from the external backup when none is given. Returns true
	 * only after the commit. On a missing file, a read error or a rejected class it returns false,
	 * and the staged clear is never committed, so the current preferences stay as they were.
	 */
	@SuppressWarnings("unchecked")
	public static boolean restoreSharedPreferences(File... args)
	{
		// Without an explicit file, restoring reads the external storage copy, so it must be enabled.
		if (args.length == 0 && Config.LOAD_FROM_SD_ENABLED == false)
			return false;
		
		Log.i(TAG, "Restoring shared preferences.");
		
		File file;
		if (args.length > 0)
			file = args[0];
		else
			file = new File(Environment.getExternalStorageDirectory() + "/cache/t9l/clickcount.backup");
		
		if (file.exists() == false)
			return false;
		
		ObjectInputStream input = null;
		try
		{
			input = new ObjectInputStream(new FileInputStream(file))
			{
				// Rejects any class outside PREFERENCE_BACKUP_CLASSES before it is loaded.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (!PREFERENCE_BACKUP_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
					return super.resolveClass(desc);
				}
			};
			SharedPreferences.Editor prefEdit = App.get().getSharedPreferences().edit();
			// Clearing first means keys absent from the backup are removed once the restore
			// commits.
			prefEdit.clear();
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			for (Map.Entry<String, ?> entry : entries.entrySet())
			{
				Object v = entry.getValue();
				String key = entry.getKey();
				
				// Keys starting with "widgetids-" are not restored, so the current values are
				// lost, since the editor was cleared.
				if (key.startsWith("widgetids-"))
					continue;

				// Only these five value types are written back; any other value, such as a string
				// set, is dropped.
				if (v instanceof Boolean)
					prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
				else if (v instanceof Float)
					prefEdit.putFloat(key, ((Float) v).floatValue());
				else if (v instanceof Integer)
					prefEdit.putInt(key, ((Integer) v).intValue());
				else if (v instanceof Long)
					prefEdit.putLong(key, ((Long) v).longValue());
				else if (v instanceof String)
					prefEdit.putString(key, ((String) v));
			}
			prefEdit.commit();
			
			return true;
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return false;
	}

	/**
	 * Serializes any object to cache/t9l/<name> on external storage. Returns null when external
	 * loading is disabled; otherwise it returns the file even if the write failed.
	 */
	public static File saveToFileExternal(String name, Object theObject)
	{
		if (Config.LOAD_FROM_SD_ENABLED == false)
			return null;
		
		File sdFile = new File(Environment.getExternalStorageDirectory() + "/cache/t9l/" + name);

		Log.i(TAG, "Saving to " + sdFile.getAbsolutePath() + ".");
		sdFile.mkdirs();
		if (sdFile.exists())
		{
			sdFile.delete();
		}
		
		ObjectOutputStream output = null;
		try
		{
			output = new ObjectOutputStream(new FileOutputStream(sdFile));
			output.writeObject(theObject);
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (output != null)
				{
					output.flush();
					output.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return sdFile;
	}

	/**
	 * Streams the input to cache/userfiles/<name>, creating parent folders, so the name may
	 * contain subfolders. An existing file is overwritten. The file is returned on failure too,
	 * possibly empty or partial.
	 */
	public static File saveToFile(String name, InputStream theObject)
	{
		String rootPath = App.get().getFilesDir() + "/cache/userfiles/";
		Log.i(TAG, "Saving to " + name + ".");
		File file = new File(rootPath + name);
		file.getParentFile().mkdirs();
		try
		{
			OutputStream out = new FileOutputStream(file);

			byte[] buf = new byte[1024];
			int len;
			// The stream passed in is not closed here.
			while ((len = theObject.read(buf)) != -1)
				out.write(buf, 0, len);
			out.close();
			return file;
		} catch (Exception e)
		{
			Log.e(TAG, "InputStreamToFile exception: " + e.getMessage());
		}
		return file;
	}

	/**
	 * Strings are written as plain text through a FileWriter and any other object through Java
	 * serialization, so readers must know which format a name holds. Errors are printed and the
	 * file is still returned.
	 */
	public static File saveToFile(String name, Object theObject)
	{
		String rootPath = App.get().getFilesDir() + "/cache/userfiles/";
		Log.i(TAG, "Saving to " + name + ".");
		File file = new File(rootPath + name);
		// Creates a directory at the target path and then deletes it, leaving only the parents, as
		// in copyRealm.
		file.mkdirs();
		if (file.exists())
		{
			file.delete();
		}
		if (theObject instanceof String)
		{
			BufferedWriter output = null;
			try
			{
				output = new BufferedWriter(new FileWriter(file));
				output.write((String) theObject);
				output.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (output != null)
					{
						output.flush();
						output.close();
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else
		{
			ObjectOutputStream output = null;
			try
			{
				output = new ObjectOutputStream(new FileOutputStream(file));
				output.writeObject(theObject);
			}
			catch (FileNotFoundException ex)
			{
				ex.printStackTrace();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (output != null)
					{
						output.flush();
						output.close();
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		return file;
	}

	public static void copyToClipboard(String string)
	{
		ClipboardManager clipboard = (ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE);
		// Appending "" turns a null argument into the text "null".
		ClipData clip = ClipData.newPlainText("simple text", string + "");
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * True only when the whole first clipboard item matches the platform phone-number pattern. An
	 * empty clipboard, a non-text item or any exception gives false.
	 */
	public static boolean hasNumberInClipboard()
	{
		try
		{
			ClipboardManager myClipboard = (ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = myClipboard.getPrimaryClip();
            ClipData.Item item = clip.getItemAt(0);

            CharSequence nr = item.getText();
            if ((nr == null) || (TextUtils.isEmpty(nr)))
                return false;

            Pattern p = Patterns.PHONE;
            Matcher m = p.matcher(nr);

            return m.matches();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns the first clipboard item's text with spaces and hyphens removed. Example: "070-123
	 * 45" becomes "07012345". With no clip or no text the exception is caught and "" is returned.
	 */
	public static String pasteFromClipboard()
	{
		String returnString = "";
		try
		{
			ClipboardManager myClipboard;
			ClipData clip;
			ClipData.Item item;

			String textToPaste;

			myClipboard = (ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE);
			clip = myClipboard.getPrimaryClip();
			item = clip.getItemAt(0);

			// paste
			textToPaste = item.getText().toString();
			returnString = textToPaste;
			returnString = returnString.replace(" ", "");
			returnString = returnString.replace("-", "");

		} catch (Exception e)
		{
			returnString = "";
		}

		return returnString;
	}

	/**
	 * Picks a stable color from the materialColors array using the first code point modulo the
	 * array length. Example: with 10 colors, "A" (65) gives index 5. A null or empty string gets
	 * the first color.
	 */
	public static int getMaterialColor(String string)
	{
		int[] material_colors = null;
		int returnColor;

		material_colors = App.get().getResources().getIntArray(R.array.materialColors);

		if (string == null)
		{
			returnColor = material_colors[0];
			return returnColor;
		}

		if (string.length() < 1)
		{
			returnColor = material_colors[0];
			return returnColor;
		}

		returnColor = material_colors[string.codePointAt(0) % material_colors.length];

		return returnColor;
	}
	
	/**
	 * Before KitKat the answer is always false. Navbar padding setting 0 means detect: true when
	 * the device lacks a hardware back or home key. Setting 1 or any value other than 0 and 2
	 * gives true, and setting 2 gives false.
	 */
	public static boolean hasTranslucentNavBar() {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    		return false;
    	}
    	
    	if (Settings.getNavbarPadding() == 0) {
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

            if(!hasBackKey || !hasHomeKey) {
                return true;
            }

            return false;
    	} else if (Settings.getNavbarPadding() == 1) {
    		return true;
    	} else if (Settings.getNavbarPadding() == 2) {
    		return false;
    	} else {
    		return true;
    	}
    }

	/**
	 * Cancelling the previous toast makes a new message replace the one on screen instead of
	 * queuing behind it.
	 */
	public static void showToast(Context context, String string)
	{
		try
		{
			if (toast != null)
			{
				toast.cancel();
				toast = null;
			}

			toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
			toast.show();
		}
		catch (Exception exception)
		{
			// Toasts are best effort
		}
	}
	
	public static void showToast(Context context, int stringID)
	{
		String string = context.getResources().getString(stringID);
		
		showToast (context, string);
	}

	/**
	 * Shows the snackbar on the given activity; a null activity or any library error is swallowed.
	 */
	private static void showSnackbar(Activity activity, String string)
	{
		try
		{
			Snackbar snackbar = Snackbar.with(activity) // context
					.text(string)
					.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);

			SnackbarManager.show(snackbar, activity);
		}
		catch (Exception exception)
		{
			// Snackbars are best effort
		}
	}
	
	public static void showSnackbar(Activity activity, int stringID)
	{
		try
		{
			Snackbar snackbar = Snackbar.with(activity) // context
					.text(stringID)
					.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
			
			SnackbarManager.show(snackbar, activity);
		}
		catch (Exception exception)
		{
			// Snackbars are best effort
		}
	}
	
	/**
	 * Uses the main activity held by App, so nothing appears when that activity is unavailable.
	 */
	public static void showSnackbar(int stringID)
	{
		Activity activity = App.get().getMain();
		showSnackbar(activity, stringID);
	}
	
	public static void showSnackbar(String string)
	{
		Activity activity = App.get().getMain();
		showSnackbar(activity, string);
	}

	/**
	 * Preferences hold "speeddial-<id>" as "contact" or "application", with "-info" holding the
	 * contact id or package name and "-type" the contact action. When speed dial is disabled, an
	 * explanatory dialog is shown only on the first attempt, tracked by a counter in preferences.
	 */
	public static void speedDial(Context context, int id)
	{
		if ((Settings.speedDialEnabled() == false))
		{
			int menuLaunchCount = App.get().getSharedPreferences().getInt("first_launch_speed_dialog_menu_count", 0);
			if (menuLaunchCount > 0)
			{
				return;
			}
	
			SharedPreferences.Editor editor = App.get().getSharedPreferences().edit();
			// The counter is stored before the dialog is shown, so the dialog appears at most once
			// even if the user leaves it open.
			editor.putInt("first_launch_speed_dialog_menu_count", ++menuLaunchCount).commit();
			AlertDialog.Builder builder2 = new AlertDialog.Builder(context, Settings.getDialogTheme());
			builder2.setTitle(R.string.set_speeddial)
			.setMessage(R.string.set_speeddial_info)
			.setPositiveButton(R.string.ok, null)
			.show();
	
			return;
		}
		try
		{
			SharedPreferences prefs = App.get().getSharedPreferences();
			String type = prefs.getString("speeddial-" + id, null);
			if (type == null)
				Utilities.showToast(context, R.string.set_speeddial_error);
			else
			{
				if (type.equals("contact"))
				{
					String info = prefs.getString("speeddial-" + id + "-info", null);
					String action = prefs.getString("speeddial-" + id + "-type", null);
					if (info != null)
					{
						ContactInfo contactInfo = ContactInfo.getContactForId(context, Long.parseLong(info));
						// A missing action or "text" opens the contact via onClick, "call"
						// launches it directly, and any other action does nothing.
						if (action == null)
							contactInfo.onClick(App.get().getMain(), 0);
						else if (action.equals("call"))
							contactInfo.onLaunch(App.get().getMain(), 0, "");
						else if (action.equals("text"))
							contactInfo.onClick(App.get().getMain(), 0);
					}
				}
				else if (type.equals("application"))
				{
					String info = prefs.getString("speeddial-" + id + "-info", null);
					if (info != null)
					{
						// getLaunchIntentForPackage returns null for a package that is not
						// installed. The resulting exception is swallowed by the catch below, so
						// nothing launches.
						Intent intent = context.getPackageManager().getLaunchIntentForPackage(info);
						// NEW_TASK is needed because the context may not be an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Speed dial failures are ignored
		}
	}
	
	/**
	 * Returns null when speed dial is disabled or the slot has no type; otherwise it parses the
	 * stored "-icon" value.
	 */
	public static Uri getSpeedDialIcon(String id)
	{
		if (Settings.speedDialEnabled() == false)
			return null;
		
		SharedPreferences prefs = App.get().getSharedPreferences();
		String type = prefs.getString("speeddial-" + id, null);
		if (type == null)
			return null;
		
		return Uri.parse(prefs.getString("speeddial-" + id + "-icon", null));
	}
	
	/**
	 * Coordinates are relative to the view. Slop widens each edge. Example: width 100 and slop 8
	 * accept x from -8 up to, but not including, 108.
	 */
	public static boolean pointInView(View view, float x, float y, float slop)
    {
        return x >= -slop
                && y >= -slop
                && x < view.getWidth() + slop
                && y < view.getHeight() + slop;
    }
	
	/**
	 * Multiplies HSV value by 0.7, for example from 1.0 to 0.7. The original alpha is reapplied
	 * because HSVToColor returns a fully opaque color.
	 */
	public static int darkenColor(int color)
	{
		int darkerColorValue;
		float hsv[] = new float[3];

		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.7f; //make it all darker
		darkerColorValue = Color.HSVToColor(hsv);
		return (Color.argb(Color.alpha(color), Color.red(darkerColorValue), Color.green(darkerColorValue), Color.blue(darkerColorValue)));
	}
	
	/**
	 * prefAddLang is stored as a string: 0 means none, and 1, 2 and 3 select the fa, ru and sr
	 * arrays. The argument must parse as an integer that is a valid index into the chosen array,
	 * and it is parsed before the language check.
	 */
	public static String getTranslationDialpad(String string)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
		int lang = Integer.parseInt(prefs.getString("prefAddLang", "0"));

		int key = Integer.parseInt(string);
		if(lang == 0)
			return "";

		if(lang == 1)
		{
			String returnString = App.get().getResources().getStringArray(R.array.fa_dialpad)[key];
			return returnString;
		}

		if(lang == 2)
		{
			String returnString = App.get().getResources().getStringArray(R.array.ru_dialpad)[key];
			return returnString;
		}

		if(lang == 3)
		{
			String returnString = App.get().getResources().getStringArray(R.array.sr_dialpad)[key];
			return returnString;
		}
		return "";
	}

	/**
	 * Same selection as getTranslationDialpad but reads the letter arrays for each key.
	 */
	public static String getTranslationLetters(String string)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
		int lang = Integer.parseInt(prefs.getString("prefAddLang", "0"));

		int key = Integer.parseInt(string);
		if(lang == 0)
			return "";

		if(lang == 1)
		{
			String returnString = App.get().getResources().getStringArray(R.array.fa_dialpadletters)[key];
			return returnString;
		}

		if(lang == 2)
		{
			String returnString = App.get().getResources().getStringArray(R.array.ru_dialpadletters)[key];
			return returnString;
		}

		if(lang == 3)
		{
			String returnString = App.get().getResources().getStringArray(R.array.sr_dialpadletters)[key];
			return returnString;
		}
		return "";
	}

	/**
	 * Leaves the drawing cache enabled on the view. A null cache yields a BitmapDrawable without a
	 * bitmap.
	 */
	public static Drawable viewToDrawable(View view)
	{
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// A copy: the cache is recycled when the view leaves its window (a folder's row when it closes).
		Bitmap cache = view.getDrawingCache();
		Drawable drawable = new BitmapDrawable(cache == null ? null : cache.copy(cache.getConfig(), false));
		return drawable;
	}
	
	/**
	 * Fades the background from its current color to newColor via the view's setBackgroundColor
	 * property, interpolating ARGB channels. It switches instantly when animations are off or the
	 * color already matches. A background that is not a ColorDrawable makes the cast throw, and
	 * the catch then sets the color directly.
	 */
	public static void animateViewBackgroundColor(final View view, final int newColor, final int duration)
	{
        try
        {
            	if (Settings.getAnimationFactor() == 0)
            	{
            		view.setBackgroundColor(newColor);
            		return;
            	}
			
        	if (((ColorDrawable) view.getBackground()).getColor() == newColor)
        	{
        		view.setBackgroundColor(newColor);
                return;
        	}

            try
            {
                ObjectAnimator colorFade = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), ((ColorDrawable) view.getBackground()).getColor(), newColor);
                // The duration is used as given; the animation factor only decides whether to
                // animate at all.
                colorFade.setDuration(duration);
                colorFade.start();
            }
            catch (Exception e)
            {
                view.setBackgroundColor(newColor);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            view.setBackgroundColor(newColor);
        }
    }
}
