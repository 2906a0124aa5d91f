/*
 * Builds the page URL from the server's root, reads the whole body, strips the tags and splits the
 * text. Each of the three failures calls onError with its code and returns false.
 */
package com.Beldevel.internationalsound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a Shoutcast server (/7.html) and reads the current song from it. It
 * runs on the calling thread, which is not the main thread, and tells the listener there.
 */
final class PageLoader {

	interface ResultListener {
		void onResult(LoadResult lr);

		/**
		 * -1: the server answered with an error status, -3: its page holds no song; html is the page.
		 * -2: no page came back; html is null.
		 */
		void onError(String html, int errorCode);
	}

	/**
	 * Returns true when the listener got a result.
	 */
	static boolean load(final String serverUrl, final ResultListener listener) {
		final int status;
		final String html;
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(serverUrl), "/7.html").openConnection();
			// Shoutcast answers /7.html only to a browser; anything else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				status = connection.getResponseCode();
				// Error statuses carry their body in the error stream, which may be null; read
				// turns a null stream into an empty string.
				html = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any connection or read failure, including a malformed URL, gets code -2.
			listener.onError(null, -2);
			return false;
		}
		// Redirect statuses count as errors here too, with the page that was read.
		if (status >= 300) {
			listener.onError(html, -1);
			return false;
		}
		// The page's text is a comma-separated line: listeners, status, peak, maximum, unique,
		// bitrate, then the song, which may hold commas itself.
		final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			listener.onError(html, -3);
			return false;
		}
		listener.onResult(new LoadResult(html, fields[6]));
		return true;
	}

	private static String read(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				final byte[] buffer = new byte[4096];
				// Reads until the stream ends; the body is then decoded as UTF-8.
				for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
			} finally {
				in.close();
			}
		}
		return out.toString("UTF-8");
	}
}
