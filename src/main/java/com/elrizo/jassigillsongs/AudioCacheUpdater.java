/*
 * Records a completed download in a named cache file, using the foreground worker inherited from
 * AudioCacheSaver. The map registered with AudioCacheService is changed in place when there is
 * one, so its holder sees the change too. Otherwise a fresh map, filled from the file when the
 * file exists, is changed and written back.
 */
package com.elrizo.jassigillsongs;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks KEY downloaded and
 * protected, with the file named by PATH, in the map of AUDIO_CACHE_FILENAME (the registered one,
 * else the file's, else a new one), writes that map into the file, then broadcasts SAVED, ERROR or
 * CANCELLED with all the extras it was given. In the foreground, as the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.elrizo.jassigillsongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.elrizo.jassigillsongs.extra.KEY");
		String path = intent.getStringExtra("com.elrizo.jassigillsongs.extra.PATH");
		String event = "CANCELLED";
		// Once past the cancel check, any IOException from loading or saving leaves ERROR.
		if (!cancelled) {
			event = "ERROR";
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap theCache = AudioCacheService.getCache(filename);
				if (theCache == null) {
					// A missing file is not an error; the map just starts empty.
					theCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					if (file.exists()) {
						theCache.load(file);
					}
				}
				// Only the file's name is stored, because getFilePath() joins item names to the
				// cache directory.
				theCache.setFileName(key, new File(path).getName());
				theCache.setProtected(key, true);
				theCache.setState(key, CacheItem.State.DOWNLOADED);
				theCache.save(file);
				event = "SAVED";
			}
			catch (IOException ignore) {
			}
		}
		Intent theIntent = new Intent("com.elrizo.jassigillsongs.AudioCacheUpdater.broadcast." + event);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all request extras, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back.
		theIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
	}
}
