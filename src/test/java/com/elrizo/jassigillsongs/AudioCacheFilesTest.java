/*
 * Tests the audio cache service's saving, loading, switching and merging of cache files in the
 * app's file directory, under Robolectric. Each test starts the service with ACTION_START and
 * drives it through onStartCommand or its public methods. It then has TestHost run the service
 * work those calls started, and checks the broadcasts the host recorded. Results are checked by
 * reading the written file into a separate AudioCacheMap, so they reflect what is on disk rather
 * than the service's memory. The controller field is replaced whenever the service is restarted,
 * so tearDown destroys the latest one.
 */
package com.elrizo.jassigillsongs;

import static com.elrizo.jassigillsongs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
	private static final String A = "http://songs/a.mp3", B = "http://songs/b.mp3";
	private TestHost host;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() {
		host = new TestHost(BROADCAST_AUDIOCACHESAVED, BROADCAST_AUDIOCACHELOADED, BROADCAST_AUDIOCACHEERROR, BROADCAST_AUDIOCACHEDOWNLOADED);
		service = start();
	}

	@After
	public void tearDown() {
		controller.destroy();
		host.close();
	}

	private AudioCacheService start() {
		// Start id 1 is used here; command() passes 2, so later commands follow this one.
		controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_START)).create().startCommand(0, 1);
		return controller.get();
	}

	private void command(String action, String filename, boolean onlyIfChanged) {
		// Every cache-file action reads the same filename and onlyIfChanged extras; any separate
		// work it starts waits in the started-service queue until the host runs it.
		service.onStartCommand(new Intent(action).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_ONLYIFCHANGED, onlyIfChanged), 0, 2);
	}

	private AudioCacheMap read(String filename) throws Exception {
		// A fresh map, not the service's own, so the asserts see only what was written to the
		// file.
		AudioCacheMap theCache = new AudioCacheMap(10, null);
		theCache.load(host.app.getFileStreamPath(filename));
		return theCache;
	}

	@Test
	public void savesTheItemsOnlyWhenAsked() throws Exception {
		// Progress 30, DOWNLOADED and the protected flag must all survive the round trip through
		// the saved file.
		service.setProgressState(A, 30, CacheItem.State.DOWNLOADED);
		service.setProtected(A, true);
		command(ACTION_SAVE_CACHE, "saved.cache", false);
		host.runNextService();
		assertEquals(1, host.received(BROADCAST_AUDIOCACHESAVED).size());
		CacheItem item = read("saved.cache").getItem(A);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertEquals(30, item.progress);
		assertTrue(item.isProtected);

		// Nothing changed since the save, so with onlyIfChanged set no service is started at all.
		command(ACTION_SAVE_CACHE, "saved.cache", true);
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void switchingLoadsTheFileBack() throws Exception {
		service.setState(A, CacheItem.State.DOWNLOADED);
		service.setProtected(A, true);
		command(ACTION_SAVE_CACHE, "loaded.cache", false);
		host.runNextService();
		// Destroying the service before starting a new one leaves only the file to carry A's state
		// across.
		controller.destroy();
		// as in a new process, where no map is registered yet
		registerCache("loaded.cache", null);
		service = start();
		service.switchToFile("loaded.cache", false);
		host.runNextService();
		assertEquals(1, host.received(BROADCAST_AUDIOCACHELOADED).size());
		assertTrue(service.isDownloaded(A));
		assertTrue(service.getItem(A).isProtected);

		// An empty filename falls back to the current file, as the started service's extra shows,
		// and loads it again.
		command(ACTION_LOAD_CACHE, "", false);
		assertEquals("loaded.cache", host.runNextService().getStringExtra(EXTRA_FILENAME));
		assertEquals(2, host.received(BROADCAST_AUDIOCACHELOADED).size());

		// Switching to a file that does not exist ends in a single error broadcast.
		service.switchToFile("none.cache", false);
		host.runNextService();
		assertEquals(1, host.received(BROADCAST_AUDIOCACHEERROR).size());
	}

	@Test
	public void mergeFoldsAnotherFileIntoTheCurrentList() throws Exception {
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setState(B, CacheItem.State.DOWNLOADED);
		other.save(host.app.getFileStreamPath("other.cache"));
		// current.cache becomes the current file, so the empty-name save further down writes
		// there.
		service.switchToFile("current.cache", false);
		host.runNextService();
		service.setState(A, CacheItem.State.QUEUED);

		// Merging adds B from other.cache to the current list; the file may be deleted only after
		// run returns, hence the wait below.
		host.run(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "other.cache")
			.putExtra("com.elrizo.jassigillsongs.extra.MERGE_AND_DELETE", true));
		assertTrue(service.isDownloaded(B));
		TestHost.await(() -> !host.app.getFileStreamPath("other.cache").exists());

		command(ACTION_SAVE_CACHE, "", false);
		host.runNextService();
		AudioCacheMap saved = read("current.cache");
		assertTrue(saved.isDownloaded(B));
		// A was set only in memory, yet the saved file holds both it and the merged B.
		assertEquals(CacheItem.State.QUEUED, saved.getItem(A).state);
	}

	@Test
	public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
		service.switchToFile("first.cache", false);
		host.runNextService();
		String url = host.url("/first.mp3");
		// The download starts while first.cache is current, and its path is taken before the
		// switch.
		service.download(url);
		String path = service.getFilePath(url);
		service.switchToFile("second.cache", false);
		// Running both started services finishes the download after the switch; it is still
		// recorded in first.cache, protected and at the same path, but not in the list now in
		// memory.
		host.runStartedServices();

		assertEquals(1, host.received(BROADCAST_AUDIOCACHEDOWNLOADED).size());
		AudioCacheMap first = read("first.cache");
		assertTrue(first.isDownloaded(url));
		assertTrue(first.getItem(url).isProtected);
		assertEquals(path, first.getFilePath(url));
		assertTrue(new File(path).exists());
		assertFalse(service.isDownloaded(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
