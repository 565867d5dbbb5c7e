package com.draridor.android.util;

import android.os.Environment;
import android.util.Log;

import com.draridor.track.util.TrackFileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * File helpers over the app's directories on external storage. The directories are built from the
 * storage root as <root>/Android/data/<package>/files (and /cache), the layout that
 * Context.getExternalFilesDir uses from API 8 on, so they need only the package name.
 */
public final class FileUtil {

	/**
	 * Held while creating directories and files that more than one thread may write.
	 */
	public static final Object DATA_LOCK = new Object();

	private FileUtil() {}

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * The app's files dir on external storage, created if missing; never null.
	 */
	public static File getExternalFilesDirAllApiLevels(String packageName) {
		return getExternalAppDir(packageName, "files");
	}

	/**
	 * The app's cache dir on external storage, created if missing; never null.
	 */
	public static File getExternalCacheDirAllApiLevels(String packageName) {
		return getExternalAppDir(packageName, "cache");
	}

	private static File getExternalAppDir(String packageName, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/" + name);
		synchronized (DATA_LOCK) {
			if (!dir.exists() && !dir.mkdirs()) {
				Log.w("DrariDor", "FileUtil could not create dir:" + dir.getAbsolutePath());
			}
		}
		return dir;
	}

	/**
	 * Writes the string as UTF-8, replacing the file; false when it cannot be written.
	 */
	public static boolean writeStringAsFile(String content, File file) {
		OutputStream out = null;
		try {
			synchronized (DATA_LOCK) {
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
			}
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			Log.e("DrariDor", "FileUtil error writing file:" + file, e);
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * The file's content read as UTF-8 (TrackFileUtil.readFileAsString), or null when it cannot be
	 * read.
	 */
	public static String readFileAsString(File file) {
		try {
			return TrackFileUtil.readFileAsString(file);
		} catch (IOException e) {
			Log.e("DrariDor", "FileUtil error reading file:" + file, e);
			return null;
		}
	}

	/**
	 * Copies src to dst, replacing dst; a failure is logged.
	 */
	public static void copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			StreamUtil.copyStream(in, out);
		} catch (IOException e) {
			Log.e("DrariDor", "FileUtil error copying " + src + " to " + dst, e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Writes the gzip of src to dst; src stays. False when either file fails.
	 */
	public static boolean gzip(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(src));
			out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(dst)));
			StreamUtil.copyStream(in, out);
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			Log.e("DrariDor", "FileUtil error gzipping " + src + " to " + dst, e);
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do with a stream that fails to close
			}
		}
	}
}
