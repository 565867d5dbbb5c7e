/*
 * Stand-in for the app's web API, which can't be had here: reads the multipart/form-data body of
 * the track upload (the text fields and the one file part) for the replacement server.
 */
package com.draridor.stubs.apiserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	final Map<String, String> fields = new LinkedHashMap<String, String>();
	/** Content of the part that carries a filename, or null when there is none. */
	byte[] file;

	private Multipart() {
	}

	static Multipart parse(String contentType, byte[] body) {
		Matcher bm = contentType == null ? null : BOUNDARY.matcher(contentType);
		if (bm == null || !contentType.startsWith("multipart/form-data") || !bm.find()) {
			throw new ApiStore.ApiException(400, "invalid_upload", "Expected multipart/form-data");
		}
		byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.US_ASCII);
		Multipart result = new Multipart();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
			if (headerEnd < 0 || headerEnd > next) {
				throw new ApiStore.ApiException(400, "invalid_upload", "Malformed multipart part");
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
			Matcher nm = NAME.matcher(headers);
			if (nm.find()) {
				if (headers.contains("filename=")) {
					result.file = content;
				} else {
					result.fields.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
		return result;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
