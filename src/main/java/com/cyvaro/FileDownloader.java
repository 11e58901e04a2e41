/*
 * Handles one download at a time on the IntentService worker thread. Every broadcast copies the
 * start intent's extras, so a receiver can match it to its request by FROM_URI and TO_PATH.
 * ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES are optional.
 */
package com.cyvaro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each
// with the extras it was started with
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final File file = new File(intent.getStringExtra("com.cyvaro.extra.TO_PATH"));
		// Sent before the exists check, so every request gets DOWNLOADING, even one that then
		// fails at once.
		send(intent, "DOWNLOADING");
		if (file.exists() && !intent.getBooleanExtra("com.cyvaro.extra.OVERWRITE", false)) {
			send(result(intent, "ERROR").putExtra("com.cyvaro.extra.ERROR_MESSAGE", "File exists: " + file));
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.cyvaro.extra.FROM_URI")).openConnection();
			final String accept = intent.getStringExtra("com.cyvaro.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request; any code from 400 up becomes an IOException and
			// so an ERROR broadcast.
			if (connection.getResponseCode() >= 400) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyvaro.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: a Content-Type of text/html; charset=utf-8 is
			// looked up as text/html.
			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + contentType);
			}
			// This is -1 when the server sends no length, so receivers then get TOTAL_BYTES -1.
			final long totalBytes = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				long progressBytes = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					progressBytes += n;
					// One PROGRESS per read of up to 64 KiB, with the running byte count.
					send(result(intent, "PROGRESS").putExtra("com.cyvaro.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.cyvaro.extra.TOTAL_BYTES", totalBytes));
				}
			}
			send(intent, "DOWNLOADED");
		} catch (IOException e) {
			// Removes the partial file; with OVERWRITE set, this also removes a file that existed
			// before the request.
			file.delete();
			send(result(intent, "ERROR").putExtra("com.cyvaro.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent result(Intent intent, String result) {
		return new Intent("com.cyvaro.FileDownloader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent);
	}

	private void send(Intent intent, String result) {
		send(result(intent, result));
	}

	private void send(Intent broadcastIntent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
