package com.draridor.android.task;

import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Stores each queue entry as Gson JSON (UTF-8); transient fields are not stored, so tasks read
 * back need their app set again.
 */
public class GsonFileConverter<T> implements FileObjectQueue.Converter<T> {
	private final Gson gson;
	private final Class<T> type;

	public GsonFileConverter(Gson gson, Class<T> type) {
		this.gson = gson;
		this.type = type;
	}

	@Override
	public T from(byte[] bytes) throws IOException {
		return gson.fromJson(new String(bytes, "UTF-8"), type);
	}

	@Override
	public void toStream(T object, OutputStream bytes) throws IOException {
		Writer writer = new OutputStreamWriter(bytes, "UTF-8");
		gson.toJson(object, writer);
		writer.flush();
	}
}
