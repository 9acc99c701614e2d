/*
 * Keeps the state of every cached audio URL in one insertion-ordered map guarded by the instance
 * lock. Setters go through obtain(), which creates a missing item through put(). put() trims the
 * map to capacity by evicting the oldest unprotected items and deleting their files, and reports
 * each deleted file to evictionListener. setState() tells statusListener only when a state
 * actually changes. load() and mergeFrom() also add items through put(), so the same trimming
 * applies to them.
 */
package com.elrizo.jassigillsongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by URL, in the order they were added. When an added item takes the map
 * past its capacity, the eldest item that is not protected is removed and its file deleted.
 * The items are saved to and loaded from a file as a JSON array, one object an item.
 */
public class AudioCacheMap {
	public interface EvictionListener {
		void onEvicted(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, every unprotected item put into this map is evicted at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheStatusListener.StatusListener statusListener;
	public EvictionListener evictionListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, EvictionListener evictionListener) {
		this.capacity = capacity;
		this.evictionListener = evictionListener;
	}

	/**
	 * Each item is copied, so the two maps never share a CacheItem. A URL already held here is
	 * overwritten but keeps its old place in the eviction order, because LinkedHashMap keeps the
	 * insertion position of an existing key.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem item = entry.getValue();
				CacheItem copy = new CacheItem();
				copy.fileName = item.fileName;
				copy.state = item.state;
				copy.progress = item.progress;
				copy.isProtected = item.isProtected;
				put(entry.getKey(), copy);
			}
		}
	}

	/**
	 * An item with an empty file name counts as not cached, and so does a URL the map does not
	 * hold.
	 */
	public synchronized boolean isCached(String url) {
		return (getFileName(url).length() > 0);
	}

	public synchronized boolean isDownloaded(String url) {
		return (getItem(url).state == CacheItem.State.DOWNLOADED);
	}

	/**
	 * A missing URL gets a new default item that is not stored, so changing that item does not
	 * change the map.
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return ((item != null) ? item : CacheItem.empty());
	}

	/**
	 * The app's folder under the public Music folder.
	 */
	public String getDirectory() {
		// Computed from external storage on each call, so every map gives the same directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "JassigillSongs").getAbsolutePath();
	}

	/**
	 * A name made of the URL's own UUID, so that no two URLs share it, and its last path segment.
	 * For example "http://host/a/song.mp3" gives "&lt;uuid&gt;-song.mp3".
	 */
	public String createFileName(String url) {
		// nameUUIDFromBytes derives a type-3 UUID from the URL's bytes, so the same URL always
		// gives the same name.
		String name = UUID.nameUUIDFromBytes(url.getBytes()).toString();
		String segment = Uri.parse(url).getLastPathSegment();
		if (segment != null) {
			// Characters other than letters, digits, underscore, dot and hyphen become
			// underscores. getLastPathSegment() decodes escapes first, so "my%20song!.mp3" becomes
			// "my song!.mp3" and then "my_song_.mp3".
			name += "-" + segment.replaceAll("[^\\w.-]", "_");
		}
		return name;
	}

	public synchronized void setFileName(String url, String fileName) {
		obtain(url).fileName = fileName;
	}

	public synchronized String getFileName(String url) {
		return getItem(url).fileName;
	}

	/**
	 * The directory and the file name, or "" while the item has no file name.
	 */
	public synchronized String getFilePath(String url) {
		String fileName = getFileName(url);
		return ((fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "");
	}

	public synchronized void setState(String url, CacheItem.State state) {
		CacheItem item = items.get(url);
		// Read before obtain(), so a new item, whose default state is READY, still counts as a
		// change when the new state is READY.
		boolean changed = (item == null) || (item.state != state);
		obtain(url).state = state;
		if (changed && (statusListener != null)) {
			statusListener.onStatusChanged(url, state);
		}
	}

	public synchronized void setProtected(String url, boolean value) {
		obtain(url).isProtected = value;
	}

	public synchronized void setProgress(String url, int progress) {
		obtain(url).progress = progress;
	}

	/**
	 * Progress is set first, so the item already holds the new progress when setState() calls the
	 * status listener.
	 */
	public synchronized void setProgressState(String url, int progress, CacheItem.State state) {
		setProgress(url, progress);
		setState(url, state);
	}

	public synchronized void save(File file) throws IOException {
		JSONArray list = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				list.put(new JSONObject()
					.put("url", entry.getKey())
					.put("fileName", item.fileName)
					.put("state", item.state.name())
					.put("protected", item.isProtected)
					.put("progress", item.progress));
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		// The file is opened only after every item has become JSON, so a JSON failure leaves an
		// existing file untouched. FileOutputStream truncates the file before writing.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(list.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Adds the items of a file written by save(). Throws FileNotFoundException where there is no
	 * such file.
	 */
	public synchronized void load(File file) throws IOException {
		// The buffer is sized from the file's length. A missing file gives length 0 here, and the
		// FileInputStream below then throws FileNotFoundException. readFully() throws EOFException
		// if the file has shrunk in the meantime.
		byte[] data = new byte[(int)file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		try {
			JSONArray list = new JSONArray(new String(data, "UTF-8"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = entry.getString("fileName");
				// valueOf() throws IllegalArgumentException for an unknown state name, which the
				// catch below turns into an IOException along with JSON errors.
				item.state = CacheItem.State.valueOf(entry.getString("state"));
				item.isProtected = entry.getBoolean("protected");
				item.progress = entry.getInt("progress");
				// Items already held are not cleared. Loading into a non-empty map merges the two
				// sets, and eviction may drop older items.
				put(entry.getString("url"), item);
			}
		}
		catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Creates and stores a default item for an unknown URL. If every other item is protected and
	 * the map is full, the new item itself is evicted, and the returned item is no longer in the
	 * map.
	 */
	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			put(url, item);
		}
		return item;
	}

	private void put(String url, CacheItem item) {
		items.put(url, item);
		// Each pass removes the first unprotected item in insertion order. With capacity 2 and
		// items A, B (protected), adding C removes A and leaves B and C.
		while (items.size() > capacity) {
			String eldest = null;
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (!entry.getValue().isProtected) {
					eldest = entry.getKey();
					break;
				}
			}
			// When every item is protected, the map stays over capacity.
			if (eldest == null) {
				break;
			}
			// The path is taken before removal because getFilePath() looks the item up in the map.
			// An item without a file name gives File(""), which does not exist.
			File file = new File(getFilePath(eldest));
			items.remove(eldest);
			// The listener hears only about items whose file existed, together with whether the
			// delete worked.
			if (file.exists()) {
				boolean deleted = file.delete();
				if (evictionListener != null) {
					evictionListener.onEvicted(eldest, file.getPath(), deleted);
				}
			}
		}
	}
}
