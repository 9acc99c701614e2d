/*
 * Tests the playlist manager, an intent service that saves, loads, expands and cancels work on the
 * current playlist and reports each outcome as a broadcast carrying a status name. setUp builds a
 * one-track playlist with an Expander, makes it current and saves it to songs.json. Every test
 * therefore starts with that file and a SAVED broadcast already recorded. Actions and extras are
 * built from the manager's prefix and sent as explicit intents that the host runs to their end.
 * The tests check the broadcasts, the current playlist, the playlist shared with AudioService, the
 * files written and the status kept in preferences.
 */
package com.elrizo.jassigillsongs;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER =
            PlaylistManager.class;
    /**
     * Broadcast actions share the manager's action prefix; extras use their own fixed prefix.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix(),
            EXTRA = "com.elrizo.jassigillsongs.PlaylistManager.extra.",
            LOADED = PREFIX + "broadcast.PLAYLIST_LOADED", NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            SAVED = PREFIX + "broadcast.PLAYLIST_SAVED", EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
            ERROR = PREFIX + "broadcast.ERROR";
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(LOADED, NOT_LOADED, SAVED, EXPANDED, ERROR);
        // The metadata set here must still be there after expanding.
        Playlist.Expander expander = new Playlist.Expander("p1", "Songs");
        expander.author = "Ann";
        expander.artwork = "cover.png";
        expander.album = "First";
        expander.genre = "Folk";
        PlaylistManager.setCurrentPlaylist(expander.addTracks(
                new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "The A song" }, new String[] { "audio" }).build());
        host.run(action("SAVE").putExtra(EXTRA + "FILENAME", "songs.json"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent action(String name) {
        // An explicit intent, so it reaches the manager class under the given action name.
        return new Intent(PREFIX + "action." + name, null, host.app, MANAGER);
    }

    /**
     * maxAge is in milliseconds; a saved file older than this is reported STALE.
     */
    private Intent load(String filename, long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // The four resource arrays give each added track's file, title, description and type, and
        // the result is saved to expanded.json.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String status(Intent broadcast) {
        // The status is sent as the name of a PlaylistStatus constant.
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        assertTrue(host.app.getFileStreamPath("songs.json").exists());
        assertEquals("songs.json", host.received(SAVED).get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));

        // An empty filename cannot be saved, so ERROR carries ERROR_SAVING instead of a SAVED
        // broadcast.
        host.run(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", status(host.received(ERROR).get(0)));
    }

    @Test
    public void loadsTheSavedPlaylist() throws Exception {
        // Clearing the current playlist means everything checked below came from the file.
        PlaylistManager.setCurrentPlaylist(null);
        host.run(PlaylistManager.createLoadIntent(host.app, "songs.json"));
        assertEquals("p1", host.received(LOADED).get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", playlist.title);
        assertEquals("Folk", playlist.genre);
        assertEquals("The A song", playlist.tracks.get(0).description);
        // Loading also hands the same playlist to AudioService.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void aPlaylistThatCannotBeLoadedIsReported() throws Exception {
        // Waiting 5 ms makes songs.json older than the 1 ms limit below.
        Thread.sleep(5);
        host.run(load("songs.json", 1));
        host.run(load("none.json", 0));
        try (OutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{ not json".getBytes());
        }
        // Three failures, each reported as NOT_LOADED: a file too old, a missing file and
        // unreadable JSON.
        host.run(load("broken.json", 0));
        List<Intent> notLoaded = host.received(NOT_LOADED);
        assertEquals("STALE", status(notLoaded.get(0)));
        assertEquals("NOT_FOUND", status(notLoaded.get(1)));
        assertEquals("ERROR_LOADING", status(notLoaded.get(2)));

        // An empty filename is reported as an error, not as a not-loaded result.
        host.run(load("", 0));
        assertEquals("ERROR_LOADING", status(host.received(ERROR).get(0)));
        assertTrue(host.received(LOADED).isEmpty());
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        host.run(expand());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", host.received(EXPANDED).get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Expanding keeps the playlist's own metadata and adds tracks from the arrays, giving 3
        // tracks.
        assertEquals("Songs Ann cover.png First Folk", String.join(" ", playlist.title, playlist.author, playlist.artwork, playlist.album, playlist.genre));
        assertEquals(3, playlist.tracks.size());
        assertEquals("song3.mp3", playlist.tracks.get(2).file);
        assertEquals("Song 3", playlist.tracks.get(2).title);
        assertSame(playlist, AudioService.playlist);
        // host.received keeps every broadcast in order; with saving after expanding, SAVED comes
        // last, right after EXPANDED.
        assertEquals(EXPANDED, host.received.get(host.received.size() - 2).getAction());
        assertEquals(SAVED, host.received.get(host.received.size() - 1).getAction());
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void afterACancelNothingIsLoadedOrExpanded() throws Exception {
        // Built directly, so intents are handled synchronously on the test thread.
        PlaylistManager manager = Robolectric.buildIntentService(MANAGER).create().get();
        // CANCEL goes through onStartCommand rather than the work queue, and both later jobs are
        // refused with a cancelled status.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(load("songs.json", 0));
        manager.onHandleIntent(expand());
        List<Intent> errors = host.received(ERROR);
        assertEquals(2, errors.size());
        assertEquals("CANCELLED_LOADING", status(errors.get(0)));
        assertEquals("CANCELLED_EXPANDING", status(errors.get(1)));
        assertTrue(host.received(LOADED).isEmpty());
        assertTrue(host.received(EXPANDED).isEmpty());
    }

    @Test
    public void theStatusIsReadFromThePreferences() {
        // The status is kept as its name under STATUS, in preferences named by the prefix without
        // its last character.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING also counts as busy for loading and for saving.
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isBusyLoading(host.app));
        assertTrue(PlaylistManager.isBusySaving(host.app));
    }
}
