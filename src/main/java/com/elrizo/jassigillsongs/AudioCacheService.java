/*
 * Runs an Android service that tracks downloaded audio files in an AudioCacheMap keyed by URL and
 * keeps that map in step with the helper services it starts by intent: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Each helper reports back through local
 * broadcasts, which four inner receivers turn into item state changes and into the service's own
 * AudioCache broadcasts for the rest of the app. The current map, currentFilename, the loading and
 * saving name guards, pendingUrls and foregroundCount are shared by every handler. A static
 * filename-to-map registry lets the helpers reach the same map objects. onCreate must register the
 * receivers before any command runs, and each started download keeps the service in the foreground
 * until its last end broadcast saves the map and drops the notification.
 */
package com.elrizo.jassigillsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started clients send the ACTION_* intents handled in onStartCommand. Bound clients get this
 * instance through the ServiceBinder returned by onBind and call the public methods directly.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
	public AudioCacheService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The same local manager receives the helper broadcasts and sends this service's own, so
		// it has to be set before any receiver is registered or any broadcast is sent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. On older versions NotificationCompat
		// ignores the "audio_cache" channel id given to the builder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance, hidden on the lock screen, and no badge, lights or vibration, so the
			// repeatedly updated progress notification stays quiet.
			NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// The field initializer has normally created a map already. It is replaced only when it is
		// null or the shared AudioCacheMap.EMPTY instance, so a map that already holds entries is
		// kept.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
		}
		// With this listener attached, every item state change bumps lastChangeTime and is
		// rebroadcast, which is what later makes hasChangedSinceSave true.
		cache.statusListener = statusListener;

		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and nulls the field, so a service instance never holds two registrations of the same
		// receiver.
		if (downloaderReceiver == null) {
			// Covers all five FileDownloader outcomes. FileDownloaderReceiver tells them apart by
			// action.
			IntentFilter filter = new IntentFilter("com.elrizo.jassigillsongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elrizo.jassigillsongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elrizo.jassigillsongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elrizo.jassigillsongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elrizo.jassigillsongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.jassigillsongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elrizo.jassigillsongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elrizo.jassigillsongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the guard lets the first save start, because startSaver skips any name
				// equal to the save in progress.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.jassigillsongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elrizo.jassigillsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.elrizo.jassigillsongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elrizo.jassigillsongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Same reasoning as for saving: startLoader refuses a name equal to
				// loadingFilename.
				loadingFilename = "";
			}
		}

		// Receives the results of SET_DOWNLOADED requests, which are sent for downloads that
		// belong to a cache file other than the current one.
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.jassigillsongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.elrizo.jassigillsongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.elrizo.jassigillsongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond starting the service, and any action that is not
		// listed falls through unhandled.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty filename falls back to the current cache file. If that is empty
			// too, the name stays empty and startSaver does nothing.
			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					filename = currentFilename;
				}
			}

			// With ONLY_IF_CHANGED the save runs only if a state change or load came after the
			// start time of the last completed save.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLYIFCHANGED, false);
			if (onlyIfChanged) {
				if (hasChangedSinceSave()) {
					saveFile(filename);
				}
			} else {
				saveFile(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					filename = currentFilename;
				}
			}
			// startLoader ignores an empty name and a name whose load is already running.
			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// The PendingIntent travels with the download request and is sent once the file is
			// stored.
			queueDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(uri);
		}

		// Not sticky: if the process is killed, the system does not restart the service to replay
		// commands.
		return (Service.START_NOT_STICKY);
	}

	/**
	 * Called for each download that is started: every call raises foregroundCount, and each
	 * finished, cancelled or failed download lowers it again.
	 */
	private void showForeground(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void saveCurrentFile() {
		if (hasChangedSinceSave()) {
			// Writes the map under currentFilename only if it changed since the last completed
			// save. It runs when the last foreground download ends and from onDestroy.
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Saves without the change check, under whatever name the caller passes.
	 */
	final void saveFile(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * The saver receives only the filename and finds the map through the static registry, so the
	 * map is registered before the intent is sent. savingStartTime is kept so the SAVED handler
	 * can set lastSavedTime from it.
	 */
	private void startSaver(String filename, AudioCacheMap theCache) {
		if ((filename != null) && (filename.length() > 0)) {
			if (theCache != null) {
				// A second request for the name already being saved is dropped. A different name
				// replaces savingFilename, and the earlier save's result then no longer matches
				// and is ignored by AudioCacheSaverReceiver.
				if (!filename.equals(savingFilename)) {
					Intent saverIntent = new Intent(this, AudioCacheSaver.class);
					registerCache(filename, theCache);
					saverIntent.putExtra(EXTRA_FILENAME, filename);
					savingFilename = filename;
					savingStartTime = System.currentTimeMillis();
					// From API 26 a service started this way must call startForeground soon after
					// it starts. That duty falls on AudioCacheSaver.
					ContextCompat.startForegroundService(this, saverIntent);
				}
			}
		}
	}

	/**
	 * The result comes back as a broadcast to AudioCacheLoaderReceiver. Until that handler clears
	 * loadingFilename, a second request for the same name is ignored.
	 */
	final void startLoader(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			if (!filename.equals(loadingFilename)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra(EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(loaderIntent);
				// The load for this name is now running, so it no longer needs to wait in the
				// pending slot.
				if (filename.equals(pendingFilename))
					pendingFilename = "";
			}
		}
	}

	/**
	 * The registry is process-wide and outlives any one service instance. A null map removes the
	 * entry instead of being stored, since ConcurrentHashMap rejects null values, and an empty
	 * name is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap theCache) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (theCache != null)
					cacheMaps.put(filename, theCache);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, for an unused registry, or for a name with no entry.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap theCache = null;
		if ((filename != null) && (filename.length() > 0))
			if (cacheMaps != null)
				theCache = cacheMaps.get(filename);
		return theCache;
	}

	/**
	 * If nothing is registered under the name, this starts from an empty map, registers it and
	 * starts a load. Otherwise it adopts the registered map, hooks this service's listeners onto
	 * it and, with copyData, merges the current entries in. Example: current map A, registered map
	 * B for "x": switchToFile("x", true) calls B.mergeFrom(A) and makes B current. currentFilename
	 * is set on both paths.
	 */
	final void switchToFile(String filename, boolean copyData) {
		AudioCacheMap theCache = getCache(filename);
		if (theCache == null) {
			this.cache = new AudioCacheMap(getDefaultCacheSize(), this.evictionListener);
			this.cache.statusListener = this.statusListener;
			registerCache(filename, this.cache);
			startLoader(filename);
		}
		else {
			theCache.evictionListener = this.evictionListener;
			theCache.statusListener = this.statusListener;
			// The identity check keeps a map from being merged into itself.
			if (copyData && (this.cache != null) && (theCache != this.cache)) {
				theCache.mergeFrom(this.cache);
			}
			this.cache = theCache;
		}
		this.currentFilename = filename;
	}

	/**
	 * lastChangeTime is bumped on every status change and on loads. lastSavedTime is set only when
	 * a save completes, to the time that save started. Both start at 0, so nothing counts as
	 * changed until the first status change.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSavedTime);
	}

	/**
	 * The set is created lazily. Adding a URL that is already present changes nothing.
	 */
	private void markPending(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}

		pendingUrls.add(url);
	}

	/**
	 * Returns false for a null URL or when no set exists.
	 */
	final boolean isPending(String url) {
		boolean result = false;

		if (pendingUrls != null) {
			if (url != null)
				if (pendingUrls.contains(url))
					result = true;
		}

		return result;
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean download(String from) {
		return queueDownload(from, false, false, null);
	}

	/**
	 * One builder is created and reused for every notification. Settings such as progress carry
	 * over to later builds unless they are set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache");
			notificationBuilder
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URL is already in flight, already on disk, or a download was started.
	 * Returns false with no map, a null or empty URL, or when offline; no state is changed in
	 * those cases.
	 */
	public final boolean queueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returning early keeps foregroundCount from being raised twice for the same URL.
		if (isPending(from)) {
			return true;
		}

		if (cache != null) {
			boolean download = true;
			if (from != null) {
				if (from.length() > 0) {
					if (!overwrite) {
						// When a cached entry's file still exists, the entry is set READY and
						// ALREADY_IN_CACHE is broadcast instead of downloading. When the file is
						// gone, download stays true and the code falls through to fetch it again.
						if (cache.isCached(from)) {
							String toPath = cache.getFilePath(from);
							File file = new File(toPath);
							if (file.exists()) {
								download = false;
								cache.setState(from, CacheItem.State.READY);
								broadcastAlreadyInCache(from, toPath);
							}
							if (!download) {
								return true;
							}
						}
					}

					if (ConnectivityUtil.isOnline()) {
						// The QUEUED state goes through the status listener, so the map counts as
						// changed from this point.
						cache.setState(from, CacheItem.State.QUEUED);
						// mkdirs does nothing when the directory already exists.
						File parent = new File(cache.getDirectory());
						parent.mkdirs();
						{
							// The target name is stored in the map before getFilePath is read, so
							// the TO_PATH extra includes it.
							String toName = cache.createFileName(from);
							cache.setFileName(from, toName);
							Intent intent = new Intent(this, FileDownloader.class);
							intent.putExtra(EXTRA_FROM_URI, from);
							intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
							intent.putExtra("com.elrizo.jassigillsongs.extra.ACCEPT_HEADER", "audio/*");
							intent.putExtra(EXTRA_AUTOPLAY, autoplay);
							// The downloader echoes this name back, which lets
							// FileDownloaderReceiver tell whether the result belongs to the map
							// that is current at that moment.
							intent.putExtra("com.elrizo.jassigillsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
							intent.putExtra("com.elrizo.jassigillsongs.extra.TIMESTAMP", System.currentTimeMillis());
							if (autoplayIntent != null)
								intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
							// With overwrite the downloader fetches the file again even when it
							// is already on disk.
							intent.putExtra(EXTRA_OVERWRITE, overwrite);
							// text/html is refused, for example an error page served where audio
							// was expected.
							ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
							unacceptableMimeTypes.add("text/html");
							intent.putStringArrayListExtra("com.elrizo.jassigillsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
							// Add task
							Notification notification = getNotificationBuilder()
								.setContentText("")
								.build();
							// Every started download raises foregroundCount once. The matching end
							// broadcast lowers it again.
							showForeground(notification);
							startService(intent);
							// The URL is marked pending here. The DOWNLOADING handler marks it
							// again, which has no effect on the set.
							markPending(from);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true for any cached URL, even though the deletion itself runs later in a
	 * FileDeleteTask and may still fail. If the file is already gone, the entry is unprotected and
	 * set READY at once with no broadcast. Returns false for an empty URL or one the map does not
	 * hold.
	 */
	public final boolean deleteCachedFile(final String from) {
		if (cache != null) {
			if (from != null) {
				if (from.length() > 0) {
					if (cache.isCached(from)) {
						final String toPath = cache.getFilePath(from);
						if (toPath != null) {
							if (toPath.length() > 0) {
								File file = new File(toPath);
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onFileDeleted(boolean success) {
											if (success) {
												// After a successful delete, protection is cleared
												// and the entry is set back to READY before DELETED
												// is broadcast.
												cache.setProtected(from, false);
												cache.setState(from, CacheItem.State.READY);
												broadcastDeleted(from, toPath);
											}
											else {
												broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, toPath));
											}
										}
									});
									task.execute(toPath);
								}
								else {
									cache.setProtected(from, false);
									cache.setState(from, CacheItem.State.READY);
								}
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns an empty string when there is no map.
	 */
	public final String getCacheDirectory() {
		String directory = "";
		if (cache != null) {
			directory = cache.getDirectory();
		}
		return (directory);
	}

	/**
	 * Without a map, callers get the placeholder from CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(String url) {
		if (cache != null) {
			return (cache.getItem(url));
		}
		return (CacheItem.empty());
	}

	public final boolean isDownloaded(String url) {
		boolean result = false;
		if (cache != null) {
			result = cache.isDownloaded(url);
		}
		return result;
	}

	public final boolean isCached(String url) {
		boolean result = false;
		if (cache != null) {
			result = cache.isCached(url);
		}
		return result;
	}

	public final void setProtected(String url, boolean value) {
		if (cache != null) {
			cache.setProtected(url, value);
		}
	}

	public final void setProgress(String url, int value) {
		if (cache != null) {
			cache.setProgress(url, value);
		}
	}

	public final void setState(String url, CacheItem.State value) {
		if (cache != null) {
			cache.setState(url, value);
		}
	}

	public final void setProgressState(String url, int progress, CacheItem.State state) {
		if (cache != null) {
			cache.setProgressState(url, progress, state);
		}
	}

	public final String getFilePath(String url) {
		String path = "";
		if (cache != null) {
			path = cache.getFilePath(url);
		}
		return (path);
	}

	public final String getFileName(String url) {
		String path = "";
		if (cache != null) {
			path = cache.getFileName(url);
		}
		return (path);
	}

	/**
	 * A result for the current cache file is always applied. A result tagged with another file is
	 * applied only when the current map already reports the URL as downloaded; otherwise from is
	 * set to null and that branch ends.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean currentCache = false;

			String action = intent.getAction();

			// A missing filename tag counts as not current.
			String filename = intent.getStringExtra("com.elrizo.jassigillsongs.extra.AUDIO_CACHE_FILENAME");
			if (filename != null) {
				if (filename.equals(currentFilename)) {
					currentCache = true;
				}
			}

			if ("com.elrizo.jassigillsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null) {
					if (from.length() > 0) {
						if (!currentCache) {
							if (!cache.isDownloaded(from)) {
								from = null;
							}
						}
						if (from != null) {
							String toPath = intent.getStringExtra(EXTRA_TO_PATH);
							cache.setState(from, CacheItem.State.DOWNLOADING);
							// The URL is kept in pendingUrls while the download runs so the end
							// handlers know to release the foreground.
							markPending(from);
							{
								// ReBroadcast event
								Intent theIntent = new Intent();
								theIntent.setAction(AudioCacheService.BROADCAST_AUDIOCACHEDOWNLOADING);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
								theIntent.putExtra(EXTRA_FROM_URI, from);
								theIntent.putExtra(EXTRA_TO_PATH, toPath);
								localBroadcastManager.sendBroadcast(theIntent);
							}
						}
					}
				}
			}

			if ("com.elrizo.jassigillsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null) {
					if (from.length() > 0) {
						// Unlike the other branches, this one keeps from, so a download for
						// another file can also reach the updater hand-off below.
						if (currentCache || cache.isDownloaded(from)) {
							String toPath = intent.getStringExtra(EXTRA_TO_PATH);
							cache.setProtected(from, true);
							cache.setState(from, CacheItem.State.DOWNLOADED);

							{
								// Autoplay fires only after the state is DOWNLOADED. A
								// PendingIntent that was already cancelled is ignored.
								boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
								if (autoplay) {
									PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
									if (autoplayIntent != null) {
										try {
											autoplayIntent.send();
										}
										catch (PendingIntent.CanceledException ignore) {
										}
									}
								}
							}

							// This has to be computed before the URL is removed from pendingUrls,
							// because isPending would then return false.
							boolean releaseForeground = currentCache || isPending(from);
							if (pendingUrls != null) {
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							{
								// ReBroadcast event
								broadcastDownloaded(from, toPath);
							}
							// foregroundCount never goes below zero. Example: with two downloads
							// running, the first end takes it from 2 to 1 and nothing else
							// happens; the second takes it to 0, saves the current map if it
							// changed, and removes the notification.
							if (releaseForeground) {
								foregroundCount--;
								if (foregroundCount <= 0) {
									foregroundCount = 0;
									saveCurrentFile();
									stopForeground(true);
								}
							}
						}
						// A download for another cache file is handed to AudioCacheUpdater, which
						// records it in that file's map.
						if (!currentCache) {
							String toPath = intent.getStringExtra(EXTRA_TO_PATH);
							if ((filename != null) && (!filename.isEmpty())) {
								if ((from != null) && (!from.isEmpty())) {
									if ((toPath != null) && (!toPath.isEmpty())) {
										// Let the updater store the download in the cache file it belongs to
										Intent intent2 = new Intent("com.elrizo.jassigillsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
										if (intent != null) {
											// The original extras, including the autoplay ones,
											// are copied first. The puts that follow override the
											// keys they share with them.
											intent2.putExtras(intent.getExtras());
										}
										intent2.putExtra("com.elrizo.jassigillsongs.extra.AUDIO_CACHE_FILENAME", filename);
										intent2.putExtra("com.elrizo.jassigillsongs.extra.KEY", from);
										intent2.putExtra("com.elrizo.jassigillsongs.extra.PATH", toPath);
										ContextCompat.startForegroundService(AudioCacheService.this, intent2);
									}
								}
							}
						}
					}
				}
			}

			if ("com.elrizo.jassigillsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null) {
					if (from.length() > 0) {
						if (!currentCache) {
							if (!cache.isDownloaded(from)) {
								from = null;
							}
						}
						if (from != null) {
							// Both counts default to 0 when the extra is missing.
							long progressBytes = intent.getLongExtra("com.elrizo.jassigillsongs.extra.PROGRESS_BYTES", 0);
							long totalBytes = intent.getLongExtra("com.elrizo.jassigillsongs.extra.TOTAL_BYTES", 0);

							{
								String msg = "";
								{
									String toPath = intent.getStringExtra(EXTRA_TO_PATH);
									if (toPath != null) {
										// The backslash is tried only when the path has no forward
										// slash. Example: "/a/b/song.mp3" gives "song.mp3"; a path
										// with neither separator is shown whole.
										int pos = toPath.lastIndexOf('/');
										if (pos < 0) {
											pos = toPath.lastIndexOf('\\');
										}
										if (pos >= 0) {
											pos++;
											msg = toPath.substring(pos);
										}
										else {
											msg = toPath;
										}
									}
								}
								Notification notification = getNotificationBuilder()
									.setContentText(msg)
									.setProgress((int)totalBytes, (int)progressBytes, false)
									.build();
								// The same id as startForeground is used, so the foreground
								// notification is updated in place.
								notificationManager.notify(R.id.audio_download_notification, notification);
							}
						}
					}
				}
			}

			if ("com.elrizo.jassigillsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null) {
					if (from.length() > 0) {
						if (!currentCache) {
							if (!cache.isDownloaded(from)) {
								from = null;
							}
						}
						if (from != null) {
							// Here the URL leaves pendingUrls only when the foreground is
							// released.
							cache.setState(from, CacheItem.State.CANCELLED);
							boolean releaseForeground = currentCache || isPending(from);
							if (releaseForeground) {
								if (pendingUrls != null) {
									pendingUrls.remove(from);
									if (pendingUrls.isEmpty()) {
										pendingUrls = null;
									}
								}
								foregroundCount--;
								if (foregroundCount <= 0) {
									foregroundCount = 0;
									saveCurrentFile();
									stopForeground(true);
								}
							}
						}
					}
				}
			}

			if ("com.elrizo.jassigillsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra(EXTRA_FROM_URI);
				if (from != null) {
					if (from.length() > 0) {
						if (!currentCache) {
							if (!cache.isDownloaded(from)) {
								from = null;
							}
						}
						if (from != null) {
							cache.setState(from, CacheItem.State.ERROR);
							// The downloader's message is rebroadcast under EXTRA_FILE. Without a
							// message, broadcastError sends an empty EXTRA_FILE.
							String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
							if ((msg != null) && (msg.length() > 0)) {
								// ReBroadcast event
								Intent theIntent = new Intent();
								theIntent.setAction(BROADCAST_AUDIOCACHEERROR);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
								theIntent.putExtra(EXTRA_FILE, msg);
								localBroadcastManager.sendBroadcast(theIntent);
							}
							else {
								broadcastError();
							}
							boolean releaseForeground = currentCache || isPending(from);
							if (releaseForeground) {
								if (pendingUrls != null) {
									pendingUrls.remove(from);
									if (pendingUrls.isEmpty()) {
										pendingUrls = null;
									}
								}
								foregroundCount--;
								if (foregroundCount <= 0) {
									foregroundCount = 0;
									saveCurrentFile();
									stopForeground(true);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finishes downloads that were handed to AudioCacheUpdater. Because each handler checks
	 * pendingUrls and removes the URL, at most one handler lowers foregroundCount for a URL.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elrizo.jassigillsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.elrizo.jassigillsongs.extra.KEY");
				if (from != null) {
					if (from.length() > 0) {
						String toPath = intent.getStringExtra("com.elrizo.jassigillsongs.extra.PATH");

						{
							boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
							if (autoplay) {
								PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
								if (autoplayIntent != null) {
									try {
										autoplayIntent.send();
									}
									catch (PendingIntent.CanceledException ignore) {
									}
								}
							}
						}

						// If the downloader handler already released this URL, only the DOWNLOADED
						// rebroadcast is sent.
						if (isPending(from)) {
							if (pendingUrls != null) {
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							{
								// ReBroadcast event
								broadcastDownloaded(from, toPath);
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentFile();
								stopForeground(true);
							}
						}
						else {
							broadcastDownloaded(from, toPath);
						}
					}
				}
			}

			if ("com.elrizo.jassigillsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.elrizo.jassigillsongs.extra.KEY");
				if (from != null) {
					if (from.length() > 0) {
						// A cancel or error from the updater only releases the foreground. The
						// item's state is not changed.
						if (isPending(from)) {
							if (pendingUrls != null) {
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentFile();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.elrizo.jassigillsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.elrizo.jassigillsongs.extra.KEY");
				if (from != null) {
					if (from.length() > 0) {
						if (isPending(from)) {
							if (pendingUrls != null) {
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentFile();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A merge load folds the current entries into the loaded map, makes that map current
			// under currentFilename, deletes the loaded file, flags its name as not found and
			// drops it from the registry.
			if ("com.elrizo.jassigillsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.length() > 0)) {
					boolean merge = intent.getBooleanExtra("com.elrizo.jassigillsongs.extra.MERGE_AND_DELETE", false);
					if (merge) {
						if (!filename.equals(currentFilename)) {
							AudioCacheMap theCache = getCache(filename);
							if (theCache != null) {
								theCache.evictionListener = evictionListener;
								theCache.statusListener = statusListener;
								// Example: loaded "old" gives map L, current "new" is map C.
								// L.mergeFrom(C) runs, cache becomes L, the registry maps "new" to
								// L, and "old" is removed.
								if ((theCache != cache) && (cache != null)) {
									theCache.mergeFrom(cache);
								}
								cache = theCache;
								registerCache(currentFilename, cache);
								{
									// getFileStreamPath resolves the name in the app's private
									// files directory. The delete runs in the background and its
									// result is not used.
									File file = getFileStreamPath(filename);
									final String filePath = file.getAbsolutePath();
									if (file.exists()) {
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
											@Override
											public final void onFileDeleted(boolean success) {
											}
										});
										task.execute(filePath);
									}
								}
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								// Bumping lastChangeTime makes the next saveCurrentFile write the
								// merged map.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else {
						// A non-merge load is used only if its file is still current. A result for
						// a file switched away from is dropped, but its load is over all the same.
						if (filename.equals(currentFilename)) {
							// Here switchToFile adopts the map the loader filled and merges the
							// entries gathered meanwhile into it.
							switchToFile(filename, true);
							if (filename.equals(pendingFilename))
								pendingFilename = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			}

			if ("com.elrizo.jassigillsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(loadingFilename))) {
					// Only the load in progress reports a cancel.
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			if ("com.elrizo.jassigillsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra("com.elrizo.jassigillsongs.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge load only sets the not-found flag. For a normal
				// load, only the load in progress reports an error.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if ((filename != null) && (filename.equals(loadingFilename))) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}

			if ("com.elrizo.jassigillsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra("com.elrizo.jassigillsongs.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are not reported.
				if (!merge) {
					if ((filename != null) && (filename.equals(loadingFilename))) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A result whose name differs from savingFilename belongs to a save that was replaced
			// and is ignored.
			if ("com.elrizo.jassigillsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFilename))) {
					// Changes made while the save ran come after this time, so they still count.
					lastSavedTime = savingStartTime;
					broadcastSaved(filename);
					savingFilename = "";
					// Every outcome of the current save, whether SAVED, CANCELLED or ERROR, then
					// starts any load waiting in pendingFilename.
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.elrizo.jassigillsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			if ("com.elrizo.jassigillsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastError();
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no helper result lands during teardown. The save started
		// below therefore never has its SAVED result handled by this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The save must come before cache is cleared, since saveCurrentFile reads it.
		saveCurrentFile();

		if (cache != null) {
			// The map can live on in the static registry, so its listeners are detached to keep it
			// from calling back into a destroyed service.
			cache.statusListener = null;
			cache.evictionListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * LocalBroadcastManager delivers only within this process. Receivers match on the action.
	 */
	final void broadcastSaved(String filename) {
		Intent theIntent = new Intent();
		theIntent.setAction(AudioCacheService.BROADCAST_AUDIOCACHESAVED);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(theIntent);
	}

	final void broadcastDownloaded(String from, String toPath) {
		Intent theIntent = new Intent();
		theIntent.setAction(AudioCacheService.BROADCAST_AUDIOCACHEDOWNLOADED);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FROM_URI, from);
		theIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(theIntent);
	}

	private void broadcastAlreadyInCache(String from, String toPath) {
		Intent theIntent = new Intent();
		theIntent.setAction(AudioCacheService.BROADCAST_AUDIOCACHEALREADYINCACHE);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FROM_URI, from);
		theIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(theIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent theIntent = new Intent();
		theIntent.setAction(AudioCacheService.BROADCAST_AUDIOCACHELOADED);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(theIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent theIntent = new Intent();
		theIntent.setAction(AudioCacheService.BROADCAST_AUDIOCACHECANCELLED);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(theIntent);
	}

	final void broadcastDeleted(String from, String toPath) {
		Intent theIntent = new Intent();
		theIntent.setAction(AudioCacheService.BROADCAST_AUDIOCACHEDELETED);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FROM_URI, from);
		theIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(theIntent);
	}

	/**
	 * Sends an empty EXTRA_FILE. broadcastErrorMessage also carries the text in
	 * EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent theIntent = new Intent();
		theIntent.setAction(AudioCacheService.BROADCAST_AUDIOCACHEERROR);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(theIntent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent theIntent = new Intent();
		theIntent.setAction(AudioCacheService.BROADCAST_AUDIOCACHEERROR);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		theIntent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(theIntent);
	}

	/**
	 * Every state change marks the map as unsaved, is broadcast with the state's enum name, and is
	 * forwarded to listener when one is set.
	 */
	private final StatusListener statusListener = new StatusListener() {

		@Override
		public final void onStatusChanged(final String item, final CacheItem.State status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction(AudioCacheService.BROADCAST_AUDIOCACHESTATUSCHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, item);
			localBroadcastManager.sendBroadcast(intent);

			if (listener != null)
				listener.onStatusChanged(item, status);
		}
	};

	/**
	 * Reports an evicted file as DELETED when it was removed, or as an error naming its path
	 * otherwise.
	 */
	private final AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {

		@Override
		public final void onEvicted(final String key, final String path, final boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * An empty name means no file is current. Saves and loads then fall back to nothing.
	 */
	String  currentFilename = "";
	private String  pendingFilename = "";
	/**
	 * Field initializers run in textual order. This one reads evictionListener, which must stay
	 * declared above it, or the map would get a null listener.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
	/**
	 * Holds null until onCreate sets it to an empty string. The equals checks accept null.
	 */
	private String loadingFilename;
	private String savingFilename;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static, so the map entries outlive this instance and are visible to the helper services
	 * through registerCache and getCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Both hold System.currentTimeMillis values. hasChangedSinceSave compares them.
	 */
	private long lastChangeTime;
	private long lastSavedTime;
	private long savingStartTime;
	private NotificationManager notificationManager;
	/**
	 * Set back to null rather than left empty once its last URL is removed, so every use checks
	 * for null first.
	 */
	private Set<String> pendingUrls;
	/**
	 * The number of started downloads whose end has not yet been handled. It is clamped at 0.
	 */
	private int foregroundCount;
	private NotificationCompat.Builder notificationBuilder;


	private StatusListener listener;

	LocalBroadcastManager localBroadcastManager;

	// <editor-fold desc="Constants">
	public static final String ACTION_START = "com.elrizo.jassigillsongs.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE = "com.elrizo.jassigillsongs.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.elrizo.jassigillsongs.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.elrizo.jassigillsongs.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.elrizo.jassigillsongs.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.elrizo.jassigillsongs.AudioCache.action.DELETE";

	/**
	 * These extra keys are shared with the helper services and with callers.
	 */
	public static final String EXTRA_FILENAME = "com.elrizo.jassigillsongs.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.elrizo.jassigillsongs.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.elrizo.jassigillsongs.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.elrizo.jassigillsongs.extra.ERROR_MESSAGE";
	public static final String EXTRA_OVERWRITE = "com.elrizo.jassigillsongs.extra.OVERWRITE";
	public static final String EXTRA_ONLYIFCHANGED = "com.elrizo.jassigillsongs.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_STATUS = "com.elrizo.jassigillsongs.extra.STATUS";
	public static final String EXTRA_FILE = "com.elrizo.jassigillsongs.extra.FILE";
	public static final String EXTRA_AUTOPLAY = "com.elrizo.jassigillsongs.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.elrizo.jassigillsongs.extra.AUTOPLAY_INTENT";

	/**
	 * The events this service sends to the rest of the app through the local broadcast manager.
	 */
	public static final String BROADCAST_AUDIOCACHEDOWNLOADING = "com.elrizo.jassigillsongs.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_AUDIOCACHEDOWNLOADED = "com.elrizo.jassigillsongs.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_AUDIOCACHEALREADYINCACHE = "com.elrizo.jassigillsongs.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_AUDIOCACHELOADED = "com.elrizo.jassigillsongs.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_AUDIOCACHECANCELLED = "com.elrizo.jassigillsongs.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_AUDIOCACHESAVED = "com.elrizo.jassigillsongs.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_AUDIOCACHEDELETED = "com.elrizo.jassigillsongs.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_AUDIOCACHEERROR = "com.elrizo.jassigillsongs.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_AUDIOCACHESTATUSCHANGE = "com.elrizo.jassigillsongs.AudioCache.broadcast.STATUS_CHANGE";
	// </editor-fold>

	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The capacity of the maps that this service, the loader and the updater create.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
}
