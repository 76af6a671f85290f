/*
 * Keeps a static, disk-backed cache of web resources under the external cache directory's
 * "webcache" folder. Resources are stored at their writablePath. Expiration times are kept in a
 * URL-to-millisecond map that is saved to the permanent cache after every change. The static
 * initializer creates the folder, loads the map (or creates and saves an empty one) and purges
 * stale entries. The add methods write files only. Expirations come from setExpiration, addFile or
 * addStatic, where Long.MAX_VALUE marks entries that never expire.
 */
package com.tellalix.mvolveapphybrid;

import android.content.Context;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMEncoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MMWebPageCache {

	/**
	 * Days converted to milliseconds; the 24L keeps the arithmetic in long, since 30 days is
	 * 2,592,000,000, which is more than int can hold.
	 */
	private static long cacheDays = MMApplication.getMMApplication()
			.getCacheDays()
			* 24L
			* 60 * 60 * 1000;
	private static HashMap<String, Long> expirations;
	private static Context ctx = MMHybridApplication
			.getMMApplicationContext();

	static {
		createDir();
		expirations = (HashMap<String, Long>) MMCache.getPermanentObject(
				"expirationDates", "expirationDates");
		if (expirations == null) {
			expirations = new HashMap<String, Long>();
			save();
		}
		removeOlderthanCacheDays();
	}

	protected MMWebPageCache() {
	}

	// an expiration of -1 means the entry never expires
	protected synchronized static void put(String url, Long expiration) {
		// Stores Long.MAX_VALUE for -1, so the entry is kept by removeOlderthanCacheDays and is
		// never expired by time.
		expirations.put(url, (expiration == -1) ? Long.MAX_VALUE : expiration);
		save();
	}

	protected synchronized static void remove(String url) {
		expirations.remove(url);
		save();
	}

	protected static void save() {
		MMCache.putPermanentObjectRemovingBefore(expirations, "expirationDates",
				"expirationDates");
	}

	public static boolean contains(String link) {

		// Matches either the raw link or its writablePath form, because keys are stored in both
		// forms.
		return expirations.containsKey(link)
				|| expirations.containsKey(writablePath(link));
	}

	public static void createDir() {
		try {
			File dir = new File(getDir());
			dir.mkdirs();

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getDir() {
		return ctx.getExternalCacheDir() + "/webcache/";
	}

	public static String getPath(String url) {
		return getDir() + MMEncoding.lowerMD5(url);
	}

	public static void add(String url, String page) {
		add(url, page.getBytes());

	}

	public static void add(String url, String page, String target) {
		add(url, page.getBytes(), target);
	}

	public static void add(String link, byte[] responseData) {

		saveResource(link, responseData);
	}

	public static void add(String link, byte[] responseData, String target) {

		// The bytes are stored under the target path; the link itself is not used.
		saveResource(target, responseData);
	}
	
	public static void addFile(String link) {
		put(link, Long.MAX_VALUE);
	}
	
	public static void addStatic(String link, byte[] responseData) {
		saveStaticResource(link, responseData);
		// The key gets a leading slash and never expires, whereas the file is written at the
		// link's own writable path.
		put("/"+link, Long.MAX_VALUE);
	}

	private static void saveResource(String url, byte[] responseData) {

		saveStaticResource(url, responseData);
	}
	
	private synchronized static void saveStaticResource(String url, byte[] responseData) {
		String writable = writablePath(url);

		try {
			File baseDir = new File(getDir());
			String part2 = writable.subSequence(0,
					writable.lastIndexOf(getLastPartofString(writable))).toString();
			File partDir = new File(baseDir + "/" + part2);

			File file = new File(partDir + "/"
					+ getLastPartofString(writable));
			// A path that resolves outside the cache folder is skipped silently, before any
			// directory is created.
			if (!isInsideDir(file)) {
				return;
			}
			partDir.mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			FileOutputStream fos;
			fos = new FileOutputStream(file.getAbsolutePath());

			try {
				fos.write(responseData);
			} catch (IOException e) {

				e.printStackTrace();
			} finally {
				try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
	}

	private static boolean isInsideDir(File file) {
		try {
			// The trailing separator makes "webcache" not match a sibling such as "webcache2".
			String base = new File(getDir()).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private static String getLastPartofString(String value) {
		String[] parts = value.split("/");
		return parts[parts.length - 1];
	}

	public static boolean isExpired(String url) {
		// Expired unless the key is known, the file exists and the expiration stored under the raw
		// url is not past; an entry stored only in writable form counts as expired.
		boolean expired = true;
		if (contains(url)) {
			File file = new File(getDir() + writablePath(url));
			if (file.exists()) {
				Long now = System.currentTimeMillis();
				Long expiration = expirations.get(url);
				if (expiration != null && now <= expiration) {
					expired = false;
				}
			}
		}
		return expired;
	}

	public static String getPage(String url) {
		String writable = writablePath(url);
		if (!isInsideDir(new File(getDir() + writable))) {
			return null;
		}

		try {
			FileInputStream input = new FileInputStream(getDir() + writable);

			try {
				// The buffer is sized by available(), and the bytes are decoded with the platform
				// default charset. The method returns null when the file is outside the cache
				// folder or cannot be read.
				byte[] rep = new byte[input.available()];
				input.read(rep);
				return new String(rep);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try { input.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static String getLocalPath(String attName) {
		return getDir() + attName;
	}
	
	public synchronized static void eraseResource(final String url) {
		remove(url);
		// The key is removed both as given and with the cache directory's absolute path stripped,
		// which covers both ways it may have been stored.
		remove(url.replace(ctx.getExternalCacheDir().getAbsolutePath(),
				""));
		File file = new File(getDir() + url);
		if (file.exists() && isInsideDir(file)) {
			if (file.delete()) {
				final File parentDir = file.getParentFile();
				deleteFolderIfEmpty(parentDir);
			}
		}
	}

	private static void deleteFolderIfEmpty(File folder) {
		final File parent = folder.getParentFile();
		if (folder.list() != null)
			if (folder.list().length == 0) {
				if (folder.delete()) {
					// Climbs parent by parent and stops at the first folder that is not empty or
					// cannot be deleted.
					deleteFolderIfEmpty(parent);
				}
			}
	}

	private synchronized static void removeOlderthanCacheDays() {
		try {
			// Keys are gathered first and erased after the loop, because eraseResource changes the
			// map being iterated.
			ArrayList<String> mustErase = new ArrayList<String>();
			for (Map.Entry<String, Long> ee : expirations.entrySet()) {
				String url = ee.getKey();
				File file = getFile(url);
				// Entries that never expire are kept. A missing file has a lastModified of 0 and
				// is already expired, so its entry is removed.
				if (file != null && ee.getValue() != Long.MAX_VALUE
						&& isExpired(url)
						&& System.currentTimeMillis() > file.lastModified()
								+ cacheDays) {
					mustErase.add(url);
				}
			}
			for (String ss : mustErase) {
				eraseResource(ss);
			}
			mustErase.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File getFile(String shortUrl) {
		File file = null;
		// Returns null when no context or external cache directory is available, and such entries
		// are skipped.
		if (ctx != null) {
			File dir = ctx.getExternalCacheDir();
			if (dir != null) {
				file = new File(getDir() + shortUrl);
			}
		}
		return file;
	}

	// delay is in seconds, -1 means no expiration
	public synchronized static void setExpiration(String url, int delay) {
		// The delay is in seconds; for example, 60 gives now + 60000 ms.
		Long exp = (System.currentTimeMillis() + (delay * 1000L));
		put(url, delay == -1 ? -1L : exp);
	}

	public static long getExpiration(String url) {
		// The url must be present; a missing key unboxes null.
		return expirations.get(url);
	}

	public synchronized static void clear() {
		expirations.clear();
		save();
		try {
			File dir = new File(getDir());
			deleteDirectory(dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		createDir();
	}

	/**
	 * Deletes the contents recursively, then the folder itself, and returns whether that last
	 * delete succeeded.
	 */
	private static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	public static String writablePath(String text) {
		String writablePath = text;
		// Drops colons, turns '?' into '_' and collapses double slashes, so a URL becomes a
		// relative file path.
		writablePath = writablePath.replace(":", "");
		writablePath = writablePath.replace("?", "_");
		writablePath = writablePath.replace("//", "/");
		return writablePath;
	}
}
