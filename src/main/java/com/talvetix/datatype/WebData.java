/*
 * Static helpers for blocking GET requests: read collects a whole response body in memory as text,
 * and ping runs read on a new thread and drops the result.
 */
package com.talvetix.datatype;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plain GET requests to the app-data server and the other servers the library talks to.
 */
public class WebData {

	/**
	 * Reads the whole body of a link as UTF-8 text. Call it off the main thread.
	 */
	public static String read(String link) throws IOException {
		InputStream in = new URL(link).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream; with a 4096-byte buffer it never returns
			// 0, so the loop ends only there.
			for (int count; (count = in.read(buffer)) > 0; )
				out.write(buffer, 0, count);
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		}
		finally {
			in.close();
		}
	}

	/**
	 * Requests a link once in the background, ignoring the answer (pre-roll confirmations).
	 */
	public static void ping(final String link) {
		new Thread() {
			@Override
			public void run() {
				try {
					read(link);
				}
				catch (IOException e) {
					// A lost confirmation is not retried
				}
			}
		}.start();
	}
}
