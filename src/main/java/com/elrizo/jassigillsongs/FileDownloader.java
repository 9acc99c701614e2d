/*
 * Runs HTTP downloads one after another on an IntentService worker thread. A request first
 * announces DOWNLOADING and is skipped if its target exists and overwriting was not asked for.
 * Otherwise it connects and checks the status and content type, then streams the body to the file,
 * sending PROGRESS after every chunk. It ends with DOWNLOADED, ERROR or CANCELLED. Every broadcast
 * goes through send(), which copies the request's extras so receivers can tell requests apart.
 */
package com.elrizo.jassigillsongs;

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

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time, and reports each
 * step with a local broadcast that carries the request's extras.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		// EXTRA_TO_PATH must be set, because new File(null) throws NullPointerException.
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// DOWNLOADING is sent even when the existing file is then taken as already downloaded.
		broadcast(intent, "DOWNLOADING");
		if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
			// An existing file counts as downloaded without any check of its contents or size.
			broadcast(intent, "DOWNLOADED");
			return;
		}

		String error = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.elrizo.jassigillsongs.extra.ACCEPT_HEADER"));
			// getResponseCode() sends the request, so a connection failure surfaces here and lands
			// in the IOException handler.
			int status = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.elrizo.jassigillsongs.extra.UNACCEPTABLE_MIME_TYPES");
			if ((status < 200) || (status > 299)) {
				error = "HTTP " + status + " " + connection.getResponseMessage();
			}
			else if ((type != null) && (unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
				error = "Unacceptable content type " + type;
			}
			else {
				// getContentLength() gives -1 when the server sends no length, and that value is
				// passed on as TOTAL_BYTES.
				long totalBytes = connection.getContentLength();
				long progressBytes = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int count;
					// The cancel flag is checked before each read, so a destroy stops the copy
					// after at most the chunk being written. read() returns -1 at the end of the
					// stream.
					while (!cancelled && ((count = in.read(buffer)) > 0)) {
						out.write(buffer, 0, count);
						progressBytes += count;
						Intent progress = new Intent("com.elrizo.jassigillsongs.FileDownloader.broadcast.PROGRESS");
						progress.putExtra("com.elrizo.jassigillsongs.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.elrizo.jassigillsongs.extra.TOTAL_BYTES", totalBytes);
						send(intent, progress);
					}
				}
				// Checked after the streams are closed, so the partial file can be deleted before
				// CANCELLED is sent.
				if (cancelled) {
					file.delete();
					broadcast(intent, "CANCELLED");
					return;
				}
			}
		}
		catch (IOException e) {
			// A malformed URL is included here, since MalformedURLException is an IOException. The
			// exception's text becomes the error message.
			error = e.toString();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (error != null) {
			// Deleted on every error, including an HTTP or content-type error on an overwrite,
			// which removes the file that was already there.
			file.delete();
			Intent theIntent = new Intent("com.elrizo.jassigillsongs.FileDownloader.broadcast.ERROR");
			theIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
			send(intent, theIntent);
		}
		else {
			broadcast(intent, "DOWNLOADED");
		}
	}

	@Override
	public void onDestroy() {
		// Stops a running download: the partial file is removed and CANCELLED is sent.
		cancelled = true;
		super.onDestroy();
	}

	private void broadcast(Intent request, String event) {
		send(request, new Intent("com.elrizo.jassigillsongs.FileDownloader.broadcast." + event));
	}

	private void send(Intent request, Intent theIntent) {
		// The request's extras are added after the event's own, so on a key clash the request's
		// value wins.
		theIntent.putExtras(request);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
	}

	private volatile boolean cancelled;
}
