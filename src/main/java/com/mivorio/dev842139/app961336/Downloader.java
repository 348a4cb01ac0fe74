/*
 * doInBackground resolves /7.html against the stream's uri, reads the whole body and parses it,
 * recording an error code instead of throwing. onPostExecute then turns a null result into onError
 * followed by onDownloaded. The uri and errorCode fields carry state between the two methods, so
 * one instance serves one fetch.
 */
package com.mivorio.dev842139.app961336;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status: its server's SHOUTcast-style /7.html page, whose body is one line
 * "current,status,peak,max,unique,bitrate,title". On failure the callback gets onError with the
 * stream's uri and a code, then onDownloaded with TrackResult.empty(), so the wait dialog always
 * gives way.
 */
public class Downloader extends TrackInfoTask<String, TrackResult> {

	/** The page is not a status line. */
	public static final int ERROR_NOT_STATUS = -1;
	/** The server could not be reached or stopped answering. */
	public static final int ERROR_NETWORK = -2;
	/** The server answered with an HTTP error: it has no status page. */
	public static final int ERROR_NO_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	public interface DownloadCallback {

		/** Runs on the main thread with the status, or TrackResult.empty() after onError. */
		void onDownloaded(TrackResult result);

		/** Runs on the main thread with the stream's uri and one of the ERROR_ codes. */
		void onError(String uri, int code);
	}

	private final DownloadCallback callback;
	private String uri;
	private int errorCode;

	public Downloader(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackResult doInBackground(String... uris) {
		uri = uris[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast servers send the status page to browsers only and the stream to others.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status other than 200 counts as a missing page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NO_PAGE;
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, so the > 0 test ends the loop there.
			for (int n; (n = in.read(buffer)) > 0; ) page.write(buffer, 0, n);
			in.close();
			TrackResult result = parse(page.toString("UTF-8"));
			if (result == null) errorCode = ERROR_NOT_STATUS;
			return result;
		} catch (IOException e) {
			errorCode = ERROR_NETWORK;
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** The status line in the page's body, or null when the page holds none. */
	private static TrackResult parse(String page) {
		// Tags are stripped first: "<body>3,1,10,100,2,128,Song, Live</body>" becomes the bare
		// line. The limit of 7 keeps commas inside the title, which stays "Song, Live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields, as on an empty page, means there is no status line.
		if (fields.length < 7) return null;
		try {
			int[] numbers = new int[6];
			// The first six fields must be integers. A value like "128k" makes the whole page
			// count as not a status line.
			for (int i = 0; i < 6; i++) numbers[i] = Integer.parseInt(fields[i].trim());
			return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		if (result == null) {
			callback.onError(uri, errorCode);
			result = TrackResult.empty();
		}
		callback.onDownloaded(result);
	}
}
