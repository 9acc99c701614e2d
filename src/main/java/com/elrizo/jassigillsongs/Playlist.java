/*
 * Models a playlist and the two ways one is made. Storage reads or writes the JSON form, with a
 * save timestamp, in an app-private file, and the public constructor copies the parsed JSON into
 * fields. Expander builds a fresh playlist from parallel arrays of track data. Both helpers expose
 * a volatile state that another thread may set to CANCELLED, and both check it between steps
 * rather than stopping work in the middle. In JSON each track is a four-element array: file,
 * title, description, track type.
 */
package com.elrizo.jassigillsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, author, artwork, album and genre, and its tracks. Storage keeps it in
 * a file of the app as a JSON object; Expander builds one from lists of tracks.
 */
public class Playlist {

    public String id, title, author, artwork, album, genre;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Private, so only Expander uses it, and Expander fills the fields itself.
     */
    private Playlist() {
    }

    /**
     * The playlist that the storage has loaded.
     */
    public Playlist(Storage storage, Context context, byte flags) {
        // Reads the storage's parsed JSON directly. json stays null until a load has parsed the
        // file, so the storage must have loaded before this runs.
        JSONObject json = storage.json;
        // optString() gives "" for a missing key, so absent values become empty strings rather
        // than null.
        id = json.optString("id");
        title = json.optString("title");
        author = json.optString("author");
        artwork = json.optString("artwork");
        album = json.optString("album");
        genre = json.optString("genre");
        JSONArray list = json.optJSONArray("tracks");
        for (int i = 0; (list != null) && (i < list.length()); i++) {
            // Each element must be a JSON array. Positions missing inside it become empty strings.
            JSONArray track = list.optJSONArray(i);
            tracks.add(new Track(track.optString(0), track.optString(1), track.optString(2), track.optString(3)));
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Track track : tracks) {
            // Mirrors the constructor's layout: index 0 file, 1 title, 2 description, 3 track
            // type.
            list.put(new JSONArray().put(track.file).put(track.title).put(track.description).put(track.trackType));
        }
        // JSONObject.put() with a null value removes the key, so null fields are not written and
        // read back as "".
        return new JSONObject().put("id", id).put("title", title).put("author", author)
                .put("artwork", artwork).put("album", album).put("genre", genre).put("tracks", list);
    }

    /**
     * Loads a playlist from, or saves one to, a file of the app, with the time it was saved.
     * A load can be cancelled from another thread by setting state to CANCELLED.
     */
    public static class Storage {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because another thread sets CANCELLED while load() runs.
         */
        public volatile State state = State.PENDING;
        // when the loaded playlist was saved, in milliseconds since the epoch
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public Storage() {
            this(null);
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns early, leaving the state CANCELLED, when the load is cancelled. Throws
         * FileNotFoundException for a missing file, and IOException, leaving the state FAILED,
         * when the file can't be read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING. A storage cancelled before load() starts stays
            // CANCELLED, and the loop below reads nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Checked before each read, so a cancel stops the read after the current chunk.
                while (!isCancelled() && (count = in.read(buffer)) > 0) {
                    data.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(data.toString("UTF-8"));
                // getLong() throws JSONException for a missing or non-numeric timestamp, so a file
                // without one fails to load.
                timestamp = json.getLong("timestamp");
                // A cancel that arrives during parsing keeps CANCELLED instead of FINISHED,
                // although json and timestamp are already set.
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load(), this sets RUNNING unconditionally and never checks for a cancel.
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The playlist must not be null; the no-argument constructor is for loading only.
                // The timestamp goes into the written JSON only and changes no field.
                out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        private IOException failed(Exception e) {
            state = State.FAILED;
            // JSON errors are wrapped, so callers see only IOException. IOExceptions, including
            // FileNotFoundException, are returned as they are.
            return (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Builds a new playlist with the given id and title, its other values and the tracks added.
     * It can be cancelled from another thread; build() then returns null.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public String author, artwork, album, genre;
        /**
         * The same object is returned by every successful build().
         */
        private final Playlist playlist = new Playlist();

        public Expander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Synchronized with build(), so a cancel lands either before build() checks the state,
         * which makes it return null, or after FINISHED is set.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track a file, with the title, description and track type at the same index.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                // A cancel made before this call keeps CANCELLED, and the loop below then adds
                // nothing.
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            // Every other array must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException; extra entries in them are ignored. Tracks added
            // before a cancel stay in the playlist.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public synchronized Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Copied here rather than in the constructor, so values set on the public fields any
            // time before build() are used.
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            state = State.FINISHED;
            return playlist;
        }
    }
}
