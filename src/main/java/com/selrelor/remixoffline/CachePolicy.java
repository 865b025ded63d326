package com.selrelor.remixoffline;

import android.os.Environment;

/**
 * What the cache may do. The cached files live on external storage, so downloads and deletes need
 * it mounted.
 */
public final class CachePolicy {

	private CachePolicy() {
	}

	/** Cached files are checked on disk before an item counts as cached. */
	public static boolean verifyFiles() {
		return true;
	}

	/** Items still QUEUED when the cache is synchronized are downloaded again. */
	public static boolean autoDownloadQueued() {
		return true;
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
