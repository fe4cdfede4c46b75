/*
 * Writes a temp file through CountingFileRequestBody inside a multipart form and checks that the
 * progress listener reports growing totals ending at the file's length.
 */
package com.bribevan.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okio.Buffer;

import org.junit.Test;

public class CountingFileRequestBodyTest {

	@Test
	public void progressReachesTheFileLengthAsTheFormIsWritten() throws Exception {
		byte[] content = new byte[10001];
		// A fixed seed gives the same 10001 bytes each run.
		new Random(7).nextBytes(content);
		File file = File.createTempFile("upload", ".jpg");
		file.deleteOnExit();
		Files.write(file.toPath(), content);

		final List<Long> progress = new ArrayList<Long>();
		CountingFileRequestBody body = new CountingFileRequestBody(file, "image/*", new CountingFileRequestBody.ProgressListener() {
			public void transferred(long num) {
				progress.add(num);
			}
		});
		// The body's length covers the file alone; the form's boundaries and part headers come on
		// top, as the last assert shows.
		assertEquals(content.length, body.contentLength());

		Buffer sink = new Buffer();
		new MultipartBuilder().type(MultipartBuilder.FORM)
				.addPart(Headers.of("Content-Disposition", "form-data; name=\"photo\"; filename=\"upload.jpg\""), body)
				.build().writeTo(sink);

		assertTrue(progress.size() > 1);
		for (int i = 1; i < progress.size(); i++) {
			// Strictly rising values show that each call reports a running total, not the size of
			// one chunk.
			assertTrue(progress.get(i) > progress.get(i - 1));
		}
		assertEquals(Long.valueOf(content.length), progress.get(progress.size() - 1));
		assertTrue(sink.size() > content.length);
	}
}
