package com.selrelor.remixoffline;

/**
 * Told whenever an AudioCacheMap sets the state of one of its items.
 */
public interface StatusListener {

	void onStatusChanged(String key, CacheItem.CacheState state);
}
