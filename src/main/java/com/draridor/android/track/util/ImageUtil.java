/*
 * Downloads a URL into a file in the given directory and returns its absolute path, or null on any
 * failure. Responses 301 and 302 are followed by reading the Location header and looping, and any
 * other code but 200 returns null. Directory and file creation run under FileUtil.DATA_LOCK,
 * shared with other file code. Every Throwable is caught and printed, so callers only ever see
 * null.
 */
package com.draridor.android.track.util;

import android.util.Log;

import com.draridor.android.util.FileUtil;
import com.draridor.android.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

	public static String downloadImage(String imageUrl, String localFileDir, String fileNameWithExtension) {
		String localFilePath = null;

		String thisUrl = imageUrl;

		try {
			while (true) {
				URL url = new URL(thisUrl);

				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				// Both connect and read give up after 30 seconds.
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);

				if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
						|| conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {  //redirect response code
					thisUrl = conn.getHeaderField("Location");
					continue;
				} else if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.i("DrariDor", "Response Code: "+conn.getResponseCode());
					return localFilePath;
				}

				InputStream is = conn.getInputStream();

				// When external storage is not writable, the body is never read and null is
				// returned.
				if (is != null && FileUtil.isExternalStorageWritable()) {

					File fileDir = new File(localFileDir);
					synchronized (FileUtil.DATA_LOCK) {
						try {
							fileDir.mkdirs();
							fileDir.createNewFile();
						} catch (IOException e) {
							Log.e("DrariDor", "Error creating file", e);
						}
					}

					File file = new File(localFileDir+"/"+fileNameWithExtension);
					synchronized (FileUtil.DATA_LOCK) {
						try {
							file.createNewFile();
						} catch (IOException e) {
							Log.e("DrariDor", "Error creating file", e);
						}
					}
					FileOutputStream fos = new FileOutputStream(file);
					StreamUtil.copyStream(is, fos);
					fos.close();
					is.close();
					// The path is set only after the copy and both closes succeed, so a failure
					// mid-copy still returns null.
					localFilePath = file.getAbsolutePath();
				}
				return localFilePath;
			}

		} catch (Throwable ex) { //catch any error, report, and fail safe...
			ex.printStackTrace();
		}

		return localFilePath;			
	}

}
