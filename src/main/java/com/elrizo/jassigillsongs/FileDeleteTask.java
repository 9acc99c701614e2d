/*
 * Wraps a single file deletion in an AsyncTask. The boolean from doInBackground() reaches
 * onPostExecute(), which hands it to the callback.
 */
package com.elrizo.jassigillsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, then reports the result to
 * its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onFileDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. delete() returns false for a missing file or one that can't
		// be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The callback must not be null, because it is called without a check on the main thread.
		callback.onFileDeleted(success);
	}
}
