package com.selrelor.remixoffline;

/**
 * One entry of an AudioCacheMap: the URL it is keyed by, its cache state, whether its file is
 * downloaded, where that file is kept and the stored playback position.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public final String cacheKey;
	public volatile CacheState state = CacheState.NONE;
	public volatile boolean cached;
	public volatile String path = "";
	public volatile int progress;

	CacheItem(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	/** A blank item, handed out where there is no map or no entry to return. */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
