package com.selrelor.remixoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL. The map is shared between the cache service on
 * the main thread and the saver, loader and updater on their worker threads, so its methods lock
 * it. Setting an item's state tells statusListener, outside the lock.
 *
 * In its file the map is plain text, one item a line: key, state, cached (0/1), progress and path,
 * separated by tabs.
 */
public class AudioCacheMap {

	public interface CacheMapDeleteCallback {
		void onDeleteResult(String key, String path, boolean success);
	}

	/** Placeholder for "no map"; the service replaces it with a map of its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Attached by the service that holds the map. No map operation the service calls deletes a
	 * file, so the map itself never calls it.
	 */
	CacheMapDeleteCallback deleteCallback;
	StatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(CacheMapDeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/** Returns the item itself, or CacheItem.empty() for a key the map does not hold. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	/** Adds the item if needed. */
	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			obtain(key).state = state;
		}
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/** Adds the item if needed. */
	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).cached = downloaded;
	}

	/** Stores the playback position of an item the map holds. */
	public synchronized void setProgress(String key, int progress) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	/** True when the item's file has been downloaded. */
	public synchronized boolean isInCache(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.cached;
	}

	/** The item's file path, "" when there is none. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return ((item != null) && (item.path != null)) ? item.path : "";
	}

	/** Adds the item if needed. */
	public synchronized void setPath(String key, String path) {
		obtain(key).path = path;
	}

	/** The folder the downloads go to: the app's own folder on external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selrelor.remixoffline/files/AudioCache").getAbsolutePath();
	}

	/**
	 * The same URL always gives the same path, so a file already downloaded there is found again.
	 * The hash keeps URLs that end in the same file name apart.
	 */
	public String createPath(String key) {
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Takes over the other map's items. An item of this map keeps its place only when its file is
	 * downloaded and the other map's item is not.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<CacheItem> otherItems;
		synchronized (other) {
			otherItems = new ArrayList<>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : otherItems) {
				CacheItem own = items.get(item.cacheKey);
				if ((own == null) || !own.cached || item.cached) {
					items.put(item.cacheKey, item);
				}
			}
		}
	}

	public synchronized void writeTo(Writer writer) throws IOException {
		for (CacheItem item : items.values()) {
			writer.write(item.cacheKey + "\t" + item.state.name() + "\t" + (item.cached ? 1 : 0) + "\t" + item.progress + "\t" + item.path + "\n");
		}
		writer.flush();
	}

	public synchronized void readFrom(Reader reader) throws IOException {
		BufferedReader lines = new BufferedReader(reader);
		String line;
		while ((line = lines.readLine()) != null) {
			String[] fields = line.split("\t", -1);
			try {
				CacheItem item = obtain(fields[0]);
				item.state = CacheItem.CacheState.valueOf(fields[1]);
				item.cached = "1".equals(fields[2]);
				item.progress = Integer.parseInt(fields[3]);
				item.path = fields[4];
			}
			catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
				throw new IOException("Bad cache line: " + line, e);
			}
		}
	}
}
