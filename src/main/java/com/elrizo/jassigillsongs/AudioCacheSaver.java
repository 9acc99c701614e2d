/*
 * Saves a registered audio cache map into the app's files directory on an IntentService worker
 * thread, while running as a foreground service. onCreate() shows the notification before any
 * intent is handled. onHandleIntent() fetches the map from AudioCacheService.getCache() and writes
 * it. onDestroy() sets the cancelled flag and removes the notification. AudioCacheUpdater reuses
 * this setup through the name constructor and the package-visible flag.
 */
package com.elrizo.jassigillsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME into the app's file of that name, then
 * broadcasts SAVED, ERROR or CANCELLED with the filename.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	/**
	 * Lets a subclass give its worker thread its own name while keeping the foreground setup.
	 */
	AudioCacheSaver(String name) {
		super(name);
	}

	/**
	 * Started with startForegroundService(), so it shows a notification on the channel that
	 * AudioCacheService creates until it is destroyed.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap theCache = AudioCacheService.getCache(filename);
		// ERROR also covers a name with no registered map. A write failure is swallowed and leaves
		// ERROR as well.
		String event = "ERROR";
		// The flag is checked only before the write, so a destroy during save() does not stop it.
		if (cancelled) {
			event = "CANCELLED";
		}
		else if (theCache != null) {
			try {
				theCache.save(getFileStreamPath(filename));
				event = "SAVED";
			}
			catch (IOException ignore) {
			}
		}
		Intent theIntent = new Intent("com.elrizo.jassigillsongs.AudioCacheSaver.broadcast." + event);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	private static final int NOTIFICATION_ID = 1;

	/**
	 * Package-visible so the subclass can poll it. It is set on the main thread and read on the
	 * worker, hence volatile.
	 */
	volatile boolean cancelled;
}
