/*
 * Streams a file into an OkHttp request in chunks and reports a running byte total to the listener
 * after each chunk is flushed.
 */
package com.bribevan.android.util;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A file as a request body that reports, as it is written, how many of its bytes have gone so far.
 */
public class CountingFileRequestBody extends RequestBody {
	private static final int SEGMENT_SIZE = 2048;

	public interface ProgressListener {
		void transferred(long num);
	}

	private final File file;
	private final String contentType;
	private final ProgressListener listener;

	public CountingFileRequestBody(File file, String contentType, ProgressListener listener) {
		this.file = file;
		this.contentType = contentType;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse(contentType);
	}

	@Override
	public long contentLength() {
		// The file's size on disk is given as the body length.
		return file.length();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		try (Source source = Okio.source(file)) {
			long total = 0;
			// Each pass moves up to 2048 bytes into the sink's buffer and flushes them before
			// reporting, so a 5000-byte file reports 2048, 4096, then 5000.
			for (long read; (read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1;) {
				total += read;
				sink.flush();
				listener.transferred(total);
			}
		}
	}
}
