/*
 * Runs on the IntentService worker thread, one request at a time. It checks the name, reads the
 * whole file into a fresh map and only then registers it, so a file that fails to parse never
 * replaces a registered map. The echoed flag lets the receiver act on the merge-and-delete request
 * it made.
 */
package com.selrelor.remixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads the cache file named in the request from app storage into a new AudioCacheMap, registers
 * it with AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Every
 * broadcast carries the file name and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public static final String EXTRA_FILENAME = "com.selrelor.remixoffline.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.selrelor.remixoffline.extra.MERGE_AND_DELETE";

	public static final String BROADCAST_LOADED = "com.selrelor.remixoffline.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.selrelor.remixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.selrelor.remixoffline.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		// A missing or empty name is reported as ERROR, not FILE_NOT_FOUND, and a null name is
		// passed through as is.
		if ((fileName == null) || (fileName.length() == 0)) {
			broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
			return;
		}
		// getFileStreamPath resolves the name inside the app's private files folder, the same
		// place openFileInput reads from.
		File file = getFileStreamPath(fileName);
		if (!file.exists()) {
			broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
			return;
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try (Reader reader = new InputStreamReader(openFileInput(fileName), Charset.forName("UTF-8"))) {
			map.readFrom(reader);
		}
		catch (IOException e) {
			// A malformed line also ends up here, because readFrom wraps parse failures in
			// IOException.
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
			return;
		}
		AudioCacheService.registerCacheMap(fileName, map);
		broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
	}

	private void broadcast(String action, String fileName, boolean mergeAndDelete) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
		// Sent through LocalBroadcastManager, so only receivers registered in this process get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
