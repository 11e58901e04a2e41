/*
 * Runs File.delete on the first given path on a background thread and gives true or false to the
 * callback on the main thread; any further paths are ignored.
 */
package com.cyvaro;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the given path in the background and reports the result on the main thread
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleteResult(boolean result);
	}

	private final FileDeleteCallback callback;

	public AsyncFileDeleter(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteResult(result);
	}
}
