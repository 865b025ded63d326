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
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED). The map
 * registered under that name is updated if there is one, otherwise the file is read; either way
 * the file is written again. SAVED carries the request's extras (AUTOPLAY, AUTOPLAY_INTENT) with
 * KEY and PATH; ERROR carries KEY. It is started with startForegroundService, so every start
 * enters the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	public static final String ACTION_SET_DOWNLOADED = "com.selrelor.remixoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selrelor.remixoffline.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.selrelor.remixoffline.extra.KEY";
	public static final String EXTRA_PATH = "com.selrelor.remixoffline.extra.PATH";

	public static final String BROADCAST_SAVED = "com.selrelor.remixoffline.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.selrelor.remixoffline.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = BROADCAST_ERROR;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = new AudioCacheMap(null);
				File file = getFileStreamPath(fileName);
				if (file.exists()) {
					try (Reader reader = new InputStreamReader(openFileInput(fileName), Charset.forName("UTF-8"))) {
						map.readFrom(reader);
					}
				}
			}
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.writeMap(this, fileName, map);
			result = BROADCAST_SAVED;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (BROADCAST_SAVED.equals(result)) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
