/*
 * Streams an HTTP response into a temporary file named like the target plus .tmp, then renames it
 * onto the target, so the target name only receives a completed download. The listener sets how
 * often progress is reported and can cancel at each report. Any error, rejection or cancellation
 * deletes the temporary file in the finally block.
 */
package com.mivorio.dev842139.app961336;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection. The data goes into a temporary file beside the
 * target, which is renamed to the target once complete.
 */
final class DownloadHelper {
	static final String TEMP_SUFFIX = ".tmp";

	interface ProgressListener {
		/** Bytes to receive between two onProgress calls. */
		int getBufferSize();

		/** Returns true to cancel the download. */
		boolean onProgress(long bytesReceived);

		void setTotalBytes(long bytes);
	}

	private DownloadHelper() {
	}

	/**
	 * Returns normally when done or cancelled through the listener; a cancelled download leaves no
	 * file. Throws on an HTTP error status or a MIME type listed as unacceptable.
	 */
	static void download(String from, File toFile, String accept, Collection<String> unacceptableMimeTypes,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		// A target song.mp3 is written as song.mp3.tmp in the same directory, so renameTo moves it
		// within one directory.
		File tempFile = new File(toFile.getPath() + TEMP_SUFFIX);
		boolean complete = false;
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if(accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Only statuses of 400 and above are rejected.
			if(code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
			}
			String contentType = connection.getContentType();
			if(contentType != null && unacceptableMimeTypes != null) {
				// Parameters after ";" are dropped and the case is lowered, so "Text/HTML;
				// charset=utf-8" is checked as "text/html". The collection must therefore hold
				// lower-case types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if(unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + from);
				}
			}
			// getContentLengthLong gives -1 when the server sends no length, and that is passed on
			// unchanged.
			listener.setTotalBytes(connection.getContentLengthLong());
			boolean cancelled = false;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[8192];
				long received = 0;
				long reported = 0;
				int count;
				while(!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					received += count;
					// Progress fires each time at least getBufferSize bytes have arrived since the
					// last report. With 65536 and full 8192-byte reads, every eighth read reports;
					// a size of 0 reports after every read.
					if(received - reported >= listener.getBufferSize()) {
						reported = received;
						cancelled = listener.onProgress(received);
					}
				}
				// A final report covers the tail below the threshold, so the listener sees the
				// full byte count and gets one last chance to cancel.
				if(!cancelled && received > reported) cancelled = listener.onProgress(received);
			}
			if(!cancelled) {
				// renameTo returns false instead of throwing, so a failure becomes an IOException.
				// complete stays false, and the temporary file is deleted.
				if(!tempFile.renameTo(toFile)) throw new IOException("Unable to write " + toFile);
				complete = true;
			}
		} finally {
			connection.disconnect();
			if(!complete) tempFile.delete();
		}
	}
}
