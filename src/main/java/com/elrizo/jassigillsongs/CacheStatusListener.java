/*
 * The outer interface declares nothing itself. AudioCacheMap.setState() calls the nested
 * StatusListener when an item's state changes.
 */
package com.elrizo.jassigillsongs;

/**
 * Implemented by the parts that follow the states of the audio cache's items.
 */
public interface CacheStatusListener {
	interface StatusListener {
		void onStatusChanged(String item, CacheItem.State status);
	}
}
