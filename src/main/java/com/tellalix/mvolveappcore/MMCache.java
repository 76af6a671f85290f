/*
 * Keeps a two-level cache keyed by string. The permanent level is on disk: _permanent maps each
 * key to a value tag and is saved as a serialized map in the file "Cache", with each entry in its
 * own "Cache.<key>" file in the same directory. The temporary level is an in-memory map of
 * objects. Reads try memory first, then disk only when the stored tag equals the requested one,
 * and copy disk hits into memory. Every permanent change rewrites the map file through
 * savePermanent, and optimize reconciles files with keys and then trims by age and size.
 */
package com.tellalix.mvolveappcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class MMCache {

	private static String MM_CACHE_NAME = "Cache";
	private static String MM_TEMP_NAME = "TEMP";
	
	/**
	 * Named map subclasses give the map file a concrete type that loadPermanent casts back to.
	 */
	protected static class MMCachePermanentMap extends HashMap<String, String> {
		private static final long serialVersionUID = -5477081640906312250L;
	};

	protected static class MMCacheTemporaryMap extends HashMap<String, Object> {
		private static final long serialVersionUID = 2657118867826735026L;
	};

	protected static MMCachePermanentMap _permanent = null;
	protected static String _permanentDir = null;
	protected static MMCacheTemporaryMap _temporary = null;
	protected static Timer _timer = null;
	
	/**
	 * Static initializers run in text order, so these are read before the static block; a value of
	 * zero or less turns off that check in optimizeSize.
	 */
	protected static int _maxDays = getMMApplicationInstance().getCacheDays();
	protected static int _maxSize = getMMApplicationInstance().getCacheMaxSize();
	
	static {
		
		Context c = MMApplication.getMMApplicationContext();
		
		File baseDir;

		// External storage is used when mounted; getExternalCacheDir only exists from FROYO on, so
		// older systems get a folder named after the application at the storage root.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MMApplication.getMMApplicationName());
	        	baseDir.mkdirs();
	        } else {
	        	baseDir = c.getExternalCacheDir();
	        }
			
		} else {
			baseDir = c.getCacheDir();
		}
		
		// getExternalCacheDir can return null, for example when storage is not ready, so the
		// folder at the storage root is used instead.
		if (baseDir == null) {
        	baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MMApplication.getMMApplicationName());
        	baseDir.mkdirs();
        }
		
		// The map file ends up at <base>/Cache/Cache and entry files at <base>/Cache/Cache.<key>.
		_permanentDir = baseDir.getAbsolutePath() + "/" + MM_CACHE_NAME;
		
		try {
			File directory = new File(getPermanentDir());
			
			// Remove a plain file standing where the directory should be
			if(!directory.isDirectory())
				directory.delete();
				
			if(!directory.exists())
				directory.mkdirs();
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "MMCache", e);
		}

		// On first run there is no map file yet, so the load fails and an empty map is used.
		if (loadPermanent() == false)
			_permanent = new MMCachePermanentMap();

		_temporary = new MMCacheTemporaryMap();
		
		_timer = new Timer();
		
		int cTime = getMMApplicationInstance().getCacheOptimizeFrequency();
		
		MMLog.i(MMCache.class.getSimpleName(), "Cache file = " + getPermanentFile() + " (" + _maxSize + " bytes, " + _maxDays + " days, " + cTime + " seconds)");
	}

	protected static MMApplication getMMApplicationInstance() {
		return MMApplication.getMMApplication();
	}

	protected static String getPermanentDir() {

		return _permanentDir;
	}

	protected static String getPermanentFile() {

		return getPermanentDir() + "/" + MM_CACHE_NAME;
	}
	
	protected static String getPermanentFileForKey(String key) {
		return getPermanentDir() + "/" + MM_CACHE_NAME + "." + key;
	}

	@Override
	protected void finalize() {

		_permanent = null;
		_temporary = null;
		
		if(_timer != null) {
			_timer.cancel();
		}
	}

	/**
	 * Any failure, such as a missing file, a corrupt stream or a wrong type, is logged and leaves
	 * _permanent as it was; the result only tells whether a map is now present.
	 */
	@SuppressWarnings("unchecked")
	protected static synchronized boolean loadPermanent() {
		try {
			try (FileInputStream fin = new FileInputStream(getPermanentFile()); ObjectInputStream in = new ObjectInputStream(fin)) {
				_permanent = (MMCachePermanentMap) in.readObject();
			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "loadPermanent", e);
		}
		return (_permanent != null);
	}

	/**
	 * Writes the whole map each time, so every change to _permanent needs this call to survive a
	 * restart.
	 */
	protected static synchronized boolean savePermanent() {
		try {
			try (FileOutputStream fout = new FileOutputStream(getPermanentFile()); ObjectOutputStream out = new ObjectOutputStream(fout)) {
				out.writeObject(_permanent);
			}
			
			return true;
		} catch (Exception e) {

			MMLog.e(MMCache.class.getSimpleName(), "savePermanent", e);
		}
		
		return false;
	}

	/**
	 * Staging files live under the app's internal files dir, apart from the in-memory temporary
	 * map; putTemporaryFile moves them into the permanent level.
	 */
	protected static String getTemporaryDir() {
		return getMMApplicationInstance().getFilesDir().getAbsolutePath() + "/" + MM_TEMP_NAME;
	}

	protected static String getTemporaryFileForKey(String key) {
		return getTemporaryDir() + "/" + MM_TEMP_NAME + "." + key;
	}

	protected static void optimize() {

		// Order matters: files with no key are removed first, then keys with no file, so the size
		// pass measures only indexed entries.
		optimizeOrphanFiles();
		optimizeOrphanKeys();
		optimizeSize();
	}

	protected static synchronized void optimizeOrphanFiles() {
		try {
			File cache = new File(getPermanentDir());
			// listFiles gives null when the directory is missing; the resulting exception is
			// caught and logged below.
			for (File ff : cache.listFiles()) {
				String s = null;
				String[] components = MMString.split(ff.getName(), ".");
				if (components.length > 1 && components[0].equals(MM_CACHE_NAME)) {
					// The key is all the name after "Cache.", dots included
					s = ff.getName().substring(MM_CACHE_NAME.length() + 1);
				}

				// Only a file whose name yields a key with no entry in _permanent is deleted;
				// other names are left alone.
				if (s != null && _permanent.get(s) == null) {
					MMLog.i(MMCache.class.getSimpleName(), "Orphan file [" + ff.getName() + "] deleted");
					ff.delete();
				}
			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "optimizeOrphanFiles", e);
		}
	}

	protected static synchronized void optimizeOrphanKeys() {
		try {
			// Iterates over a copy of the keys, since entries are removed inside the loop.
			for (String kk : new ArrayList<String>(_permanent.keySet())) {
				File ff = new File(getPermanentFileForKey(kk));
				if (!ff.exists()) {
					MMLog.i(MMCache.class.getSimpleName(), "Orphan key [" + kk + "] deleted");
					_permanent.remove(kk);
				}
			}

			savePermanent();
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "optimizeOrphanKeys", e);
		}
	}

	protected static synchronized void optimizeSize() {
		// Be Optimistic
		if (_maxDays > 0) {
			// Example: with _maxDays 7 and _maxSize 1000000, files older than seven days go first;
			// if the directory is still over 1000000 bytes, everything older than one day goes,
			// and if still over, the whole permanent level is emptied.
			removeOldersThan(_maxDays);
		}

		if (_maxSize > 0 && size() > _maxSize) {

			// Be pessimistic
			removeOldersThan(1);

			if (size() > _maxSize) {
				emptyPermanent();
			}
		}

		savePermanent();
	}

	/*
	 * Public Methods
	 */
	public static long size() {
		// Counts the permanent directory only, map file included; objects in the temporary map are
		// not counted.
		long size = MMFile.directorySize(getPermanentDir());
		// @TODO Add the size of temporary as well
		return size;
	}

	public static void empty() {
		emptyPermanent();
		emptyTemporary();
	}

	public static void emptyPermanent() {
		try {
			File directory = new File(getPermanentDir());
			
			// A directory is deleted only once empty
			File[] files = directory.listFiles();
			// The map file is deleted with the rest, and savePermanent below writes a fresh empty
			// one.
			for (int i = 0; files != null && i < files.length; i++)
				files[i].delete();
			directory.delete();
			directory.mkdirs();
			
			_permanent.clear();

			savePermanent();

		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "emptyPermanent", e);
		}
	}

	public static void emptyTemporary() {
		try {

			_temporary.clear();

		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "emptyTemporary", e);
		}

	}

	public static void removeOldersThan(int days) {
		try {

			// The long literals keep the product from overflowing int: 7 days gives 604800000 ms
			// back from now, while an int product would wrap past about 24 days.
			long lowerBound = System.currentTimeMillis() - 1000l * 60l * 60l * 24l * days;

			// Iterate through the permanent files
			for (String kk : new ArrayList<String>(_permanent.keySet())) {
				File ff = new File(getPermanentFileForKey(kk));
				// A key whose file is missing is skipped here; optimizeOrphanKeys drops such keys.
				if (ff.exists()) {
					if (ff.lastModified() < lowerBound) {
						// Also clears the temporary entry and saves the map for each removed key.
						MMCache.removeForKey(kk);
						
						MMLog.i(MMCache.class.getSimpleName(), "OlderThan(" + days + ") file [" + ff.getName() + "] deleted");
					}
				}
			}

			savePermanent();

		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "removeOldersThan(" + days + ")", e);
		}
	}

	public static void removeForKey(String key) {

		removePermanentForKey(key);
		removeTemporaryForKey(key);
	}

	/**
	 * A key with no file or no entry is harmless: both steps do nothing, and the map is still
	 * saved.
	 */
	public static void removePermanentForKey(String key) {
		try {
			File ff = new File(getPermanentFileForKey(key));
			
			if(ff.exists())
				ff.delete();
			
			_permanent.remove(key);
			
			savePermanent();
			
			MMLog.i(MMCache.class.getSimpleName(), "Permanent object removed for key [" + key + "]");

		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "removePermanentForKey(" + key + ")", e);
		}
	}

	public static void removeTemporaryForKey(String key) {
		try {
			_temporary.remove(key);
			
			MMLog.i(MMCache.class.getSimpleName(), "Temporary object removed for key [" + key + "]");
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "removeTemporaryForKey(" + key + ")", e);
		}
	}
	

	/**
	 * Returns the tag stored with the key, or null when none; this is what reads compare against.
	 */
	public static String getValueForKey(String key) {
		return _permanent.get(key);
	}

	/**
	 * The memory level is looked up by key alone, so the value only gates the disk level. Example:
	 * with "logo" cached in memory under "v1", asking for "v2" still returns the memory copy; with
	 * memory empty it returns null.
	 */
	public static Object getObject(String key, String value) {

		Object object = getTemporaryObject(key);

		if (object == null) {
			object = getPermanentObject(key, value);

			if (object != null) {
				
				putTemporaryObject(object, key);
			}
		}

		return object;
	}

	/**
	 * The disk write is skipped when the stored tag already equals value, but the memory entry is
	 * always replaced.
	 */
	public static void putObject(Serializable object, String key, String value) {
		
		putPermanentObject(object, key, value);
		putTemporaryObject(object, key);
	}
	
	public static void putObjectRemovingBefore(Serializable object, String key, String value) {

		// Removing first clears the stored tag, so putObject writes to disk even when value is
		// unchanged.
		MMCache.removeForKey(key);
		putObject(object, key, value);
	}

	public static Object getPermanentObject(String key, String value) {
		try {

			String content = _permanent.get(key);

			// A missing, empty or different stored tag gives null without touching the file: a
			// stored "v1" against a requested "v2" is a miss.
			if (!MMString.isEmpty(content) && content.equals(value)) {

				String fname = getPermanentFileForKey(key);
				Object object;
				try (FileInputStream fin = new FileInputStream(fname); ObjectInputStream in = new ObjectInputStream(fin)) {
					object = in.readObject();
				}
				
				MMLog.i(MMCache.class.getSimpleName(), "Permanent object [" + fname + "] retrieved for key [" + key + "] and value [" + value + "]");

				return object;
			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "getPermanentObject(" + key + "," + value + ")", e);
		}
		return null;
	}

	public static void putPermanentObject(Serializable object, String key, String value) {
		try {
			String content = _permanent.get(key);

			// With the same tag already stored, nothing is written even if the object differs; the
			// RemovingBefore variants force a rewrite.
			if (MMString.isEmpty(content) || !content.equals(value)) {
				
				// Deletes the old file and key before the new entry is added, so the file and key
				// always change together.
				MMCache.removePermanentForKey(key);

				_permanent.put(key, value);

				String fname = getPermanentFileForKey(key);

				try (FileOutputStream fout = new FileOutputStream(fname); ObjectOutputStream out = new ObjectOutputStream(fout)) {
					out.writeObject(object);
				}

				savePermanent();
				
				MMLog.i(MMCache.class.getSimpleName(), "Permanent object [" + fname + "] cached for key [" + key + "] and value [" + value + "]");

			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "putPermanentObject(" + key + "," + value + ")", e);
		}
	}
	
	public static void putPermanentObjectRemovingBefore(Serializable object, String key, String value) {

		MMCache.removePermanentForKey(key);
		putPermanentObject(object, key, value);
	}

	public static Object getTemporaryObject(String key) {
		try {
			Object object = _temporary.get(key);

			if(object != null) {
				MMLog.i(MMCache.class.getSimpleName(), "Temporary object retrieved for key [" + key + "]");
				
				return object;
			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "getTemporaryObject(" + key + ")", e);
		}
		return null;
	}

	public static void putTemporaryObject(Object object, String key) {
		try {
			_temporary.put(key, object);
			
			MMLog.i(MMCache.class.getSimpleName(), "Temporary object cached for key [" + key + "]");
			
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "putTemporaryObject(" + key + ")", e);
		}
	}

	public static void putTemporaryObjectRemovingBefore(Object object, String key) {

		MMCache.removeTemporaryForKey(key);
		putTemporaryObject(object, key);
	}
	
	public static Bitmap getImage(String key, String value) {

		MMBitmap image = getMMBitmap(key, value);

		// Goes through getObject, so the memory level holds an MMBitmap rather than a Bitmap for
		// this key.
		return image != null ? image.getBitmap() : null;
	}

	public static void putImage(Bitmap image, String key, String value) {
		
		// A null image is ignored, leaving any existing entry in place.
		if (image != null)
			putMMBitmap(new MMBitmap(image), key, value);
	}
	
	public static void putImageRemovingBefore(Bitmap image, String key, String value) {

		MMCache.removeForKey(key);
		putImage(image, key, value);
	}

	public static Bitmap getPermanentImage(String key, String value) {
		
		MMBitmap image = getPermanentMMBitmap(key, value);
		return image != null ? image.getBitmap() : null;
	}

	public static void putPermanentImage(Bitmap image, String key, String value) {
		if (image != null)
			putPermanentMMBitmap(new MMBitmap(image), key, value);
	}
	
	public static void putPermanentImageRemovingBefore(Bitmap image, String key, String value) {

		MMCache.removePermanentForKey(key);
		putPermanentImage(image, key, value);
	}

	public static Bitmap getTemporaryImage(String key) {
		// Casts to Bitmap, so it fails with ClassCastException on entries stored by putImage or
		// putMMBitmap, which hold an MMBitmap.
		return (Bitmap) getTemporaryObject(key);
	}

	public static void putTemporaryImage(Bitmap image, String key) {
		putTemporaryObject(image, key);
	}
	
	public static void putTemporaryImageRemovingBefore(Bitmap image, String key) {

		MMCache.removeTemporaryForKey(key);
		putTemporaryImage(image, key);
	}

	public static boolean putImageToFile(String fname, String key, String value) {
		try {
			
			// Returns false when nothing is cached for key with this value, or when writing fname
			// fails; the export is always PNG.
			Bitmap image = getImage(key, value);
			if(image != null) {
				MMBitmap ii = new MMBitmap(image);
				ii.saveAsPng(fname);
				
				MMLog.i(MMCache.class.getSimpleName(), "Image put to file [" + fname + "] for key [" + key + "] and value [" + value + "]");
				return true;
			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "putImageToFile(" + fname + "," + key + "," + value + ")", e);
		}
		return false;
	}

	public static MMBitmap getMMBitmap(String key, String value) {
		return (MMBitmap) getObject(key, value);
	}

	public static void putMMBitmap(MMBitmap image, String key, String value) {
		putObject(image, key, value);
	}
	
	public static void putMMBitmapRemovingBefore(MMBitmap image, String key, String value) {

		MMCache.removeForKey(key);
		putMMBitmap(image, key, value);
	}

	public static MMBitmap getPermanentMMBitmap(String key, String value) {
		return (MMBitmap) getPermanentObject(key, value);
	}

	public static void putPermanentMMBitmap(MMBitmap image, String key, String value) {
		putPermanentObject(image, key, value);
	}
	
	public static void putPermanentMMBitmapRemovingBefore(MMBitmap image, String key, String value) {

		MMCache.removePermanentForKey(key);
		putPermanentMMBitmap(image, key, value);
	}

	public static MMBitmap getTemporaryMMBitmap(String key) {
		return (MMBitmap) getTemporaryObject(key);
	}

	public static void putTemporaryMMBitmap(MMBitmap image, String key) {
		putTemporaryObject(image, key);
	}
	
	public static void putTemporaryMMBitmapRemovingBefore(MMBitmap image, String key) {

		MMCache.removeTemporaryForKey(key);
		putTemporaryMMBitmap(image, key);
	}


	public static boolean putMMBitmapToFile(String fname, String key, String value) {
		try {
			MMBitmap image = getMMBitmap(key, value);
			if(image != null) {
				image.saveAsPng(fname);
				
				MMLog.i(MMCache.class.getSimpleName(), "MMBitmap put to file [" + fname + "] for key [" + key + "] and value [" + value + "]");
				return true;
			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "putMMBitmapToFile(" + fname + "," + key + "," + value + ")", e);
		}
		return false;
	}

	public static String getPermanentFile(String key, String value) {
		try {

			String content = _permanent.get(key);

			// Returns the path only when the tag matches; whether the file exists is not checked.
			if (!MMString.isEmpty(content) && content.equals(value)) {

				return getPermanentFileForKey(key);
			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "getPermanentFile(" + key + "," + value + ")", e);
		}
		return null;
	}

	/**
	 * Unlike the file-name version, this writes whatever tag is stored, replacing the existing
	 * file.
	 */
	public static void putPermanentFile(byte[] content, String key, String value) {
		try {
			
			MMCache.removePermanentForKey(key);

			_permanent.put(key, value);

			File fff = new File(getPermanentFileForKey(key));
			try (FileOutputStream f = new FileOutputStream(fff)) {
				f.write(content);
			}

			savePermanent();
			
			MMLog.i(MMCache.class.getSimpleName(), "Permanent file [" + fff + "] cached for key [" + key + "] and value [" + value + "]");

		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "putPermanentFile(" + getPermanentFileForKey(key) + "," + key + "," + value + ")", e);
		}
	}	

	public static void putPermanentFile(String fname, String key, String value) {
		try {
			String content = _permanent.get(key);

			if (MMString.isEmpty(content) || !content.equals(value)) {
				
				MMCache.removePermanentForKey(key);

				_permanent.put(key, value);

				File ff = new File(fname);
				File fff = new File(getPermanentFileForKey(key));
				// Move file from fname to fff; across filesystems (external cache, internal temporary
				// dir) the rename fails, so the file is copied
				if (!ff.renameTo(fff)) {
					try (FileInputStream in = new FileInputStream(ff)) {
						// The copy goes through the stream and byte-array versions, which remove
						// and put the key again and save the map.
						MMCache.putPermanentFile(in, key, value);
					}
				}
	
				savePermanent();
				
				MMLog.i(MMCache.class.getSimpleName(), "Permanent file [" + fname + "] cached for key [" + key + "] and value [" + value + "]");

			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "putPermanentFile(" + fname + "," + key + "," + value + ")", e);
		}
	}
	
	/**
	 * The stream is read to its end but not closed here; the caller owns it. Errors are printed,
	 * not logged with MMLog.
	 */
	public static void putPermanentFile(InputStream inputStream, String key, String value) {

		try {
			// available() is only what can be read without blocking, so the stream is read to its end
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = inputStream.read(chunk)) != -1;)
				buffer.write(chunk, 0, n);
			
			MMCache.putPermanentFile(buffer.toByteArray(), key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void putPermanentFileRemovingBefore(byte[] content, String key, String value) {

		// removeForKey clears both levels, not only the permanent one.
		MMCache.removeForKey(key);
		putPermanentFile(content, key, value);
	}

	public static void putPermanentFileRemovingBefore(String fname, String key, String value) {

		MMCache.removeForKey(key);
		putPermanentFile(fname, key, value);
	}
	public static void putPermanentFileRemovingBefore(InputStream inputStream, String key, String value) {

		MMCache.removeForKey(key);
		putPermanentFile(inputStream, key, value);
	}
	
	public static String getTemporaryFile(String key) {
		// Returns the staging path where a caller writes a file before putTemporaryFile; an empty
		// key gives null, and nothing is created here.
		return MMString.isEmpty(key) ? null : getTemporaryFileForKey(key);
	}

	public static void deleteTemporaryFile(String key) {
		try {
			if (!MMString.isEmpty(key)) {
				File file = new File(getTemporaryFileForKey(key));
				if (file.exists()) {
					file.delete();
					
					MMLog.i(MMCache.class.getSimpleName(), "Temporary file [" + file + "] deleted for key [" + key + "]");
				}
			}
		} catch (Exception e) {
			MMLog.e(MMCache.class.getSimpleName(), "deleteTemporaryFile(" + key + ")", e);
		}
	}

	public static void putTemporaryFile(String key, String value) {

		// If the stored tag already equals value, nothing moves and the staged file is simply
		// deleted.
		MMCache.putPermanentFile(MMCache.getTemporaryFileForKey(key), key, value);
		MMCache.deleteTemporaryFile(key);
	}
	
	/**
	 * Returns 0 when the key has no entry; File.lastModified also gives 0 for a missing file.
	 */
	long getPermanentObjectDateTime(String key) {

		String value = getValueForKey(key);

		if (value == null) {
			return 0;
		} else {
			File file = new File(getPermanentFileForKey(key));

			return file.lastModified();
		}
	}

	long getPermanentObjectSize(String key) {
		String value = getValueForKey(key);

		// Returns 0 when the key has no entry; File.length also gives 0 for a missing file.
		if (value == null) {
			return 0;
		} else {
			File file = new File(getPermanentFileForKey(key));
			return file.length();
		}
	}

	public static String getPermanentObjectPath(String key, String value) {
		// Returns the path for the key whatever the value, and whether or not the file exists.
		return getPermanentFileForKey(key);
	}

}
