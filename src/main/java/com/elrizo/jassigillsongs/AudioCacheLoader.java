/*
 * Loads a saved audio cache map on an IntentService worker thread and announces the outcome with a
 * local broadcast. The file is read into a fresh AudioCacheMap, which is handed to
 * AudioCacheService.registerCache() only if the service has not been destroyed meanwhile.
 * onDestroy() runs on the main thread and sets the volatile cancelled flag, which the worker
 * checks before and after the load.
 */
package com.elrizo.jassigillsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file EXTRA_FILENAME into a new cache map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the filename and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Starts as CANCELLED, so a destroy that happens before the work begins skips straight to
		// the broadcast.
		String event = "CANCELLED";
		if (!cancelled) {
			AudioCacheMap theCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try {
				theCache.load(getFileStreamPath(filename));
				// Checked again because the load can outlast a destroy. A load that finishes after
				// a cancel is dropped without being registered, and event stays CANCELLED.
				if (!cancelled) {
					AudioCacheService.registerCache(filename, theCache);
					event = "LOADED";
				}
			}
			catch (FileNotFoundException e) {
				event = "FILE_NOT_FOUND";
			}
			catch (IOException e) {
				event = "ERROR";
			}
		}
		Intent theIntent = new Intent("com.elrizo.jassigillsongs.AudioCacheLoader.broadcast." + event);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The request's flag is passed through, defaulting to false, so the receiver gets back
		// what the requester asked for.
		theIntent.putExtra("com.elrizo.jassigillsongs.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.elrizo.jassigillsongs.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	private volatile boolean cancelled;
}
