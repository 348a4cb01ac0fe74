/*
 * Deletes each path on a worker thread and reports one flag on the main thread through the
 * optional listener.
 */
package com.mivorio.dev842139.app961336;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onDeleteFinished(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for(String path : paths) {
			File file = new File(path);
			// A failed delete counts only if the file still exists, so an already missing path
			// counts as success. One failure doesn't stop the remaining deletes.
			if(!file.delete() && file.exists()) success = false;
		}
		return success;
	}

	@Override protected void onPostExecute(Boolean success) {
		if(listener != null) listener.onDeleteFinished(success);
	}
}
