package com.selrelor.remixoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under the requested file name to
 * that file in app storage, and broadcasts SAVED or ERROR with the file name. It is started with
 * startForegroundService, so every start enters the foreground.
 */
public class AudioCacheSaver extends IntentService {

	public static final String EXTRA_FILENAME = "com.selrelor.remixoffline.extra.FILENAME";

	public static final String BROADCAST_SAVED = "com.selrelor.remixoffline.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.selrelor.remixoffline.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification shown while the saver or the updater writes a cache file. */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_updating_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	/** Writes map to the named file in app storage. */
	static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, MODE_PRIVATE), Charset.forName("UTF-8"))) {
			map.writeTo(writer);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = BROADCAST_ERROR;
		if (map != null) {
			try {
				writeMap(this, fileName, map);
				result = BROADCAST_SAVED;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
