/*
 * Streams an HTTP body to a file on the calling thread. A listener sets the buffer size, learns
 * the total and can cancel between reads. A bad status or content type stops the download before
 * any file is opened.
 */
package com.Beldevel.internationalsound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class HttpDownloader {

  interface ProgressListener {
    int getBufferSize();

    void setTotalBytes(long bytes);

    /**
     * Returns true when the download is cancelled.
     */
    boolean reportProgress(long bytes);
  }

  /**
   * Writes the body of fromUri to the file. An HTTP error status or an unacceptable content type
   * is an IOException; a failed or cancelled download leaves no file behind.
   */
  static void download(String fromUri, File to, String acceptHeader,
      Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int status = connection.getResponseCode();
      // Any status of 300 or above fails the download, including redirects the connection did not
      // follow.
      if (status >= 300) {
        throw new IOException("HTTP status " + status + " " + connection.getResponseMessage() + " for " + fromUri);
      }
      String contentType = connection.getContentType();
      // Parameters after a semicolon are dropped, so "audio/mpeg; charset=x" is checked as
      // audio/mpeg.
      if (contentType != null && unacceptableMimeTypes != null
          && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
        throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
      }
      // An unknown length (-1) is reported as 0.
      listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
      // The buffer size sets how often progress is reported. With 8192 and a 20000-byte body where
      // each read fills the buffer, the listener gets 8192, 16384 and 20000.
      byte[] buffer = new byte[listener.getBufferSize()];
      long bytes = 0;
      boolean complete = false;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
        boolean cancelled = false;
        // Stops at end of stream, or right after a report returns true.
        for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, count);
          bytes += count;
          cancelled = listener.reportProgress(bytes);
        }
        complete = !cancelled;
      } finally {
        // Reached on cancel and on any exception, including one while opening the file, so only a
        // complete body is left on disk.
        if (!complete) {
          to.delete();
        }
      }
    } finally {
      connection.disconnect();
    }
  }
}
