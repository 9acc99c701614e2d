/*
 * Runs playlist requests one at a time on an IntentService worker thread and reports each outcome
 * with a local broadcast. LOAD reads a Playlist.Storage file and accepts it only if it is young
 * enough. EXPAND builds a new playlist from the current one and string-array resources, then saves
 * it if asked. SAVE writes the current playlist. Progress goes into a PlaylistStatus that
 * setStatus() also writes to shared preferences for the static query helpers, and cancels arrive
 * from the main thread through onStartCommand() and onDestroy().
 */
package com.elrizo.jassigillsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to load, expand and save the current Playlist object in a background thread.
 * Expanding builds a new playlist from the tracks given as string array resources.
 * Results are reported with local broadcasts.
 */
public class PlaylistManager extends IntentService {

    // Prefix of the actions and broadcasts of this service
    private static final String ACTION_PREFIX = "com.elrizo.jassigillsongs.Audioplayer_1578693926_8792aa8827_0a47d55c57.PlaylistManager.";
    // Prefix of the extras of this service
    private static final String EXTRA_PREFIX = "com.elrizo.jassigillsongs.PlaylistManager.";
    // Preference name to persist the 'current playlist status'
    // and its preference key in that filename
    private static final String PREFERENCE_FILENAME = "com.elrizo.jassigillsongs.Audioplayer_1578693926_8792aa8827_0a47d55c57.PlaylistManager";
    /**
     * Key under which setStatus() stores the enum name; getStatus() reads it back with valueOf().
     */
    private static final String PREFERENCE_STATUS = "STATUS";
    // Actions this service can respond to, passed in as intent.setAction() values
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Parameters for actions this service can respond to
    private static final String
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // Actions this service can broadcast, passed in as a broadcast intent.setAction() value
    private static final String
            BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    // Sends the local broadcasts of this service
    private LocalBroadcastManager broadcastManager;


    // loads and saves objects, and can cancel the loading if the service is stopped
    private volatile Playlist.Storage loader;

    /**
     * Assigned on the worker thread in onHandleIntent() and cancelled from the main thread in
     * onStartCommand() or onDestroy(), so it is volatile.
     */
    private volatile Playlist.Expander  expander;


    /**
     * Every action and broadcast of this service starts with this value; BROADCAST_ERROR, for
     * example, is the prefix plus "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set by a cancel intent and never reset, so every later load or expand handled by this
     * service instance reports a cancellation.
     */
    private volatile boolean cancelled;


    /**
     * Mirrored into shared preferences by setStatus(), so other components can read it through
     * getStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance; broadcasts carry only its id, and
     * receivers fetch the object through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist() has stored one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel running loading unless a save is in progress, and any running expanding
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running storage is flagged; a finished or failed one keeps its
            // state.
            if (loader != null && (loader.state == Playlist.Storage.State.PENDING
                    || loader.state == Playlist.Storage.State.RUNNING)) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        // A FINISHED or already CANCELLED expander is left alone.
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        // The flags are set first. IntentService's onDestroy() does not interrupt the running
        // onHandleIntent(), which keeps going until it notices them.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, not after the queued
        // intents, so it can cancel work that is running.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Covers work that has not yet created its loader or expander. EXPAND checks this flag
            // before building, and LOAD checks it after loading.
            cancelled = true;
            if (loader != null) {
                // Unlike onDestroy(), this flags the storage in any state. A save in progress
                // never checks it, and sets FINISHED when it completes.
                loader.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // IntentService quits its worker looper in onDestroy(), so intents still queued may
            // never be handled.
            stopSelf();
        }
        // The cancel intent is still queued by IntentService; onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, and so does an action that matches no branch below.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so getStatus() reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent()
                // passes 0 instead, which accepts any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist newPlaylist = null;

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Attempt to load an existing playlist
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after loading, so a playlist loaded before the cancel was noticed is
                    // not broadcast as loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (newPlaylist == null) {
                            // broadcast this status if it was not cancelled but could not load
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This holds whatever loadPlaylist() left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        // CANCELLED_LOADING replaces whatever status loadPlaylist() set, and
                        // currentPlaylist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // no filename given, error broadcasted
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Loaded playlist successfully, notify listeners
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // update (internal) field to be able to retrieve this object later,
                    // without providing a full playlist in the broadcast
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // build a new 'current' playlist from the current one and the given resources
                Playlist expandablePlaylist = currentPlaylist;
                // With nothing loaded or set yet there is nothing to expand. ERROR_EXPANDING is
                // sent with neither filename nor id.
                if (expandablePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing extra defaults to 0, which is never a valid resource id, so
                // getStringArray() throws for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Used only for the optional save after expanding.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist() then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean savePlaylistAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandablePlaylist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // the expanded playlist keeps the id of the old playlist
                        this.expander = new Playlist.Expander(expandablePlaylist.id,
                                expandablePlaylist.title);
                        if (this.expander != null) {
                            final String[] filenames = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                            // copy the values from the old playlist
                            this.expander.author = expandablePlaylist.author;
                            this.expander.artwork = expandablePlaylist.artwork;
                            this.expander.album = expandablePlaylist.album;
                            this.expander.genre = expandablePlaylist.genre;
                            // The result holds only the resource tracks; the old playlist's tracks
                            // are not carried over.
                            newPlaylist =
                                    this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks() or build() wins over a built playlist: nothing is
                // broadcast as expanded or saved.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandablePlaylist.id);
                    return;
                }

                if (newPlaylist != null) {
                    // EXPANDED is stored before the broadcast, so a receiver that queries
                    // getStatus() sees it.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // update (internal) field to be able to retrieve this object later,
                    // without providing a full playlist in the broadcast
                    currentPlaylist = newPlaylist;
                    // The expanded playlist keeps the old id, so receivers see the same id before
                    // and after an expansion.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // save the expanded playlist when requested
                    if (savePlaylistAfterExpanding) {
                        // Runs after the EXPANDED broadcast, and moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Reached when getResources() returned null, since a cancelled build has
                    // already returned above.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandablePlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here, and again in savePlaylist() when the arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                // store the current playlist in the given filename
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null when the playlist is stale, missing, failed, cancelled or unreadable; the
     * status set here tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A fresh storage for each load, so a cancel flag from an earlier load does not carry
        // over. It is published in the volatile field before loading so a cancel can reach it.
        this.loader = new Playlist.Storage();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the time the load takes does not count towards the
                // playlist's age.
                long now = System.currentTimeMillis();
                // A cancel during the load makes it return normally with state CANCELLED, which
                // the check below catches.
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !(
                        this.loader.state == Playlist.Storage.State.FAILED)) {
                    // Negative when the saved timestamp lies in the future, and such a file is
                    // rejected as stale.
                    long age = now - this.loader.timestamp;
                    // a maximum age of 0 or less accepts any age
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        // Built only on this branch, so a stale file never becomes a Playlist
                        // object.
                        playlist = new Playlist(this.loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // Listeners are notified here, before the caller checks for a
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.state == Playlist.Storage.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // The trace goes to the log. ERROR_LOADING is what the caller's NOT_LOADED
                // broadcast carries.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null unless the FRESH branch ran.
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING, with the filename
     * in the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Repeated for the expand path, which arrives here with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader so a cancel can reach this storage; onDestroy() leaves it alone
            // while the status is SAVING.
            loader = new Playlist.Storage(playlist);
            if (loader == null) {
                return;
            }
            try {
                // save() ignores cancels, so once started the write either finishes or fails.
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that queries getStatus()
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                // on success, notify listeners
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Also reached after a failed write, with the trace already printed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is written to preferences at once, so getStatus() in other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        // The field, which broadcastError() and onDestroy() read, is set before the preferences
        // write.
        this.status = status;
        persistStatus(PREFERENCE_STATUS, status);
    }

    // persists the status so that other components can query it
    private void persistStatus(String key, PlaylistStatus status) {
        // Every component of the app reads this same preferences file by name.
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit() blocks until the value is written, which is acceptable on the worker
                // thread.
                prefEditor.commit();
            }
        }
    }

    /**
     * UNKNOWN when nothing has been stored. The stored value outlives the process, so a service
     * killed while loading leaves LOADING here until the next change.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            // valueOf() throws IllegalArgumentException if the stored name no longer matches a
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving too, since an expansion can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // this service's intent
        Intent intent = new Intent(ACTION_LOAD, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // no maximum age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // notify listeners that the playlist was saved under this filename
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    // broadcasts the current status, with the filename and/or playlist id involved, if any
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of sending, so callers must set the status before they call this.
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out, so receivers find no such extra rather than a null
        // one.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }


}
