/*
 * Tests the audio cache service's downloads, deletion, eviction and binding, under Robolectric.
 * The host turns a path into a URL whose answer the tests can predict, and it records the
 * service's broadcasts. Each download command starts separate work that runNextService runs. The
 * tests then check the file content, the item state, the broadcasts and whether the service has
 * left the foreground. Every change of an item's state is also broadcast as a status change.
 */
package com.elrizo.jassigillsongs;

import static com.elrizo.jassigillsongs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private TestHost host;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() {
		host = new TestHost(BROADCAST_AUDIOCACHEDOWNLOADING, BROADCAST_AUDIOCACHEDOWNLOADED, BROADCAST_AUDIOCACHEALREADYINCACHE,
			BROADCAST_AUDIOCACHEDELETED, BROADCAST_AUDIOCACHEERROR, BROADCAST_AUDIOCACHESTATUSCHANGE);
		controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_START)).create().startCommand(0, 1);
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		host.close();
	}

	private void command(String action, String url, boolean overwrite) {
		service.onStartCommand(new Intent(action).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_OVERWRITE, overwrite), 0, 2);
	}

	/**
	 * Queues one download without overwrite and runs it to its end, returning the URL for later
	 * lookups.
	 */
	private String download(String path) throws Exception {
		String url = host.url(path);
		command(ACTION_DOWNLOAD, url, false);
		host.runNextService();
		return url;
	}

	/**
	 * Reads the cached file back through the path the service reports for the URL.
	 */
	private String content(String url) throws Exception {
		return new String(Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
	}

	@Test
	public void startMakesTheChannelAndListensToTheDownloader() {
		assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
		// Sends what the downloader broadcasts for a download in progress, with an empty cache
		// filename, so the service marks the item DOWNLOADING and rebroadcasts it.
		LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("com.elrizo.jassigillsongs.FileDownloader.broadcast.DOWNLOADING")
			.putExtra(EXTRA_FROM_URI, "http://songs/a.mp3")
			.putExtra("com.elrizo.jassigillsongs.extra.AUDIO_CACHE_FILENAME", ""));
		// Local broadcasts are delivered on the main looper, so it must run before the asserts.
		TestHost.idle();
		assertEquals(CacheItem.State.DOWNLOADING, service.getItem("http://songs/a.mp3").state);
		assertEquals(1, host.received(BROADCAST_AUDIOCACHEDOWNLOADING).size());
	}

	@Test
	public void downloadsTwoUrlsIntoTheCache() throws Exception {
		String first = host.url("/a/first.mp3"), second = host.url("/b/second.mp3");
		command(ACTION_DOWNLOAD, first, false);
		command(ACTION_DOWNLOAD, second, false);
		// Queuing a download puts the service in the foreground with the download notification; it
		// stays there until the second and last queued download has run.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		host.runNextService();
		assertFalse(shadowOf(service).isForegroundStopped());
		host.runNextService();
		assertTrue(shadowOf(service).isForegroundStopped());

		// The host answers with the path and a count of its fetches, so #1 shows each URL was
		// fetched once.
		assertEquals("/a/first.mp3#1", content(first));
		assertEquals("/b/second.mp3#1", content(second));
		// The cached file name keeps the URL's last segment after a prefix.
		assertTrue(service.getFileName(second).endsWith("-second.mp3"));
		for (String url : new String[] { first, second }) {
			assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
			assertTrue(service.getItem(url).isProtected);
		}
		assertEquals(2, host.received(BROADCAST_AUDIOCACHEDOWNLOADING).size());
		assertEquals(2, host.received(BROADCAST_AUDIOCACHEDOWNLOADED).size());
		// QUEUED, DOWNLOADING and DOWNLOADED of each
		assertEquals(6, host.received(BROADCAST_AUDIOCACHESTATUSCHANGE).size());
	}

	@Test
	public void aCachedUrlIsNotDownloadedAgainAndHoldsNoForeground() throws Exception {
		String url = download("/cached.mp3");
		// A URL already downloaded starts no work and is answered with ALREADYINCACHE; an empty
		// URL also starts nothing.
		command(ACTION_DOWNLOAD, url, false);
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals(1, host.received(BROADCAST_AUDIOCACHEALREADYINCACHE).size());
		command(ACTION_DOWNLOAD, "", false);
		assertNull(shadowOf(host.app).peekNextStartedService());

		// The foreground is held only while downloads are queued, so it is stopped again after the
		// next real download.
		download("/next.mp3");
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedAnswersGiveAnErrorAndNoFile() throws Exception {
		// The service refuses the answer for both paths: each ends in ERROR, with no file left at
		// its path and one error broadcast.
		for (String path : new String[] { "/html/page.mp3", "/missing/song.mp3" }) {
			String url = download(path);
			assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
			assertFalse(new File(service.getFilePath(url)).exists());
		}
		assertEquals(2, host.received(BROADCAST_AUDIOCACHEERROR).size());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void overwriteFetchesTheFileAgain() throws Exception {
		String url = download("/again.mp3");
		// With overwrite set, the cached URL is fetched again, so the count in the content becomes
		// 2.
		command(ACTION_DOWNLOAD, url, true);
		host.runNextService();
		assertEquals("/again.mp3#2", content(url));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String url = download("/gone.mp3");
		File file = new File(service.getFilePath(url));
		command(ACTION_DELETE, url, false);
		// Deletion finishes off the calling thread, so the test waits for its broadcast; the item
		// also loses its protection.
		TestHost.await(() -> host.received(BROADCAST_AUDIOCACHEDELETED).size() == 1);
		assertFalse(file.exists());
		assertFalse(service.getItem(url).isProtected);
	}

	@Test
	public void theEldestUnprotectedItemIsEvictedPastTheCapacity() throws Exception {
		String url = download("/old.mp3");
		File file = new File(service.getFilePath(url));
		// Only an unprotected item can be evicted, and this one is the eldest.
		service.setProtected(url, false);
		// Adding 1024 new items pushes the list past its capacity.
		for (int i = 0; i < 1024; i++) {
			service.setState("http://songs/" + i, CacheItem.State.READY);
		}
		TestHost.idle();
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertEquals(url, host.received(BROADCAST_AUDIOCACHEDELETED).get(0).getStringExtra(EXTRA_FROM_URI));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bindingHandsBackTheServiceThatWatchesItems() {
		// onBind returns a ServiceBinder holding this very service instance.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
		assertSame(service, bound);
		// Two updates with the same state: the progress changes, but only the first update is
		// broadcast.
		bound.setProgressState("http://songs/a.mp3", 40, CacheItem.State.QUEUED);
		bound.setProgressState("http://songs/a.mp3", 50, CacheItem.State.QUEUED);
		TestHost.idle();
		assertEquals(50, bound.getItem("http://songs/a.mp3").progress);
		// A QUEUED item is not cached and has no file path yet.
		assertFalse(bound.isCached("http://songs/a.mp3"));
		assertEquals("", bound.getFilePath("http://songs/a.mp3"));
		// a state that does not change is not broadcast again
		assertEquals(1, host.received(BROADCAST_AUDIOCACHESTATUSCHANGE).size());
		assertEquals("QUEUED", host.received(BROADCAST_AUDIOCACHESTATUSCHANGE).get(0).getStringExtra(EXTRA_STATUS));
	}
}
