/*
 * Reads a whole file into one string, decoding its bytes as UTF-8.
 */
package com.draridor.track.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TrackFileUtil {

	private TrackFileUtil() {}

	/**
	 * The whole file as UTF-8 text.
	 */
	public static String readFileAsString(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// Bytes gather until read returns -1. Decoding only once at the end keeps intact a
			// multi-byte character that is split across two reads.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
