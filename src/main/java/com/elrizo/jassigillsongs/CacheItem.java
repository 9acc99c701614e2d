/*
 * A plain mutable record that AudioCacheMap creates, copies and saves field by field. Its defaults
 * are an empty file name, READY, zero progress and not protected.
 */
package com.elrizo.jassigillsongs;

/**
 * One entry of the audio cache: the name of its downloaded file, its state, its download
 * progress and whether it is protected from eviction.
 */
public class CacheItem {
	public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public State state = State.READY;
	public int progress;
	public boolean isProtected;

	/**
	 * The item of a URL that the cache does not hold.
	 */
	public static CacheItem empty() {
		// A new default item on each call, so a caller may change it without affecting later
		// lookups.
		return new CacheItem();
	}
}
