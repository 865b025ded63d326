package com.selrelor.remixoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound on the service's worker thread. The
 * track's audio (a bundled asset under the playlist folder, or a remote file) is copied into the
 * shared storage folder for that sound type, added to the MediaStore flagged for that type and made
 * the default. The outcome is broadcast locally as RINGTONE_SET or ERROR, carrying the request's
 * extras.
 */
public class SetRingtoneService extends IntentService {

	// Parameters
	public static final String EXTRA_AUDIO_ITEM = "com.selrelor.remixoffline.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.selrelor.remixoffline.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.selrelor.remixoffline.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = "com.selrelor.remixoffline.extra.ERROR_MESSAGE";

	// Broadcasts
	public static final String BROADCAST_RINGTONE_SET = "com.selrelor.remixoffline.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.selrelor.remixoffline.SetRingtoneService.ERROR";

	private static final int BUFFER_SIZE = 8192;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String directory = getDirectoryForType(type);
		if (item == null || directory == null) {
			broadcast(BROADCAST_ERROR, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		String fileName = item.isAsset() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, null);
		// Only this service uses the file, and it handles one request at a time.
		File tempFile = new File(getCacheDir(), "SetRingtoneService.tmp");
		Uri newUri;
		// The audio is opened first, so a missing asset or failed download adds and sets nothing.
		try (InputStream in = openAudio(item, folder, tempFile)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store places the file in the shared folder, and the
				// audio is written through the new entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (newUri != null) {
					try (OutputStream out = getContentResolver().openOutputStream(newUri)) {
						copy(in, out);
					}
				}
			} else {
				File toDir = Environment.getExternalStoragePublicDirectory(directory);
				if (!toDir.isDirectory() && !toDir.mkdirs())
					throw new IOException("Unable to create " + toDir);
				File toFile = new File(toDir, fileName);
				try (OutputStream out = new FileOutputStream(toFile)) {
					copy(in, out);
				}
				values.put(MediaStore.MediaColumns.DATA, toFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, toFile.length());
				// An entry left from an earlier copy to the same path would block the insert.
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(toFile.getAbsolutePath());
				getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { toFile.getAbsolutePath() });
				newUri = getContentResolver().insert(contentUri, values);
			}
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, e.getMessage(), intent);
			return;
		} finally {
			tempFile.delete();
		}
		if (newUri == null) {
			broadcast(BROADCAST_ERROR, getString(R.string.unable_to_add_to_media_store, fileName), intent);
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
		broadcast(BROADCAST_RINGTONE_SET, null, intent);
	}

	/**
	 * Returns the shared storage folder name for a RingtoneManager type, or null for any other
	 * type.
	 */
	private static String getDirectoryForType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * An asset is read from the playlist folder ("music" and "a.mp3" open "music/a.mp3"; an empty
	 * or null folder is the assets root). A remote file is first downloaded to tempFile.
	 */
	private InputStream openAudio(AudioItem item, String folder, File tempFile) throws IOException {
		if (!item.isAsset()) {
			Downloader.download(item.url, tempFile, null, null, null);
			return new FileInputStream(tempFile);
		}
		String assetPath = item.url;
		if (folder != null && !"".equals(folder))
			assetPath = folder + "/" + assetPath;
		return getAssets().open(assetPath);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	/**
	 * The request's extras are copied first, so the message put afterwards wins on a key clash.
	 */
	private void broadcast(String action, String errorMessage, Intent originalIntent) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent.getExtras() != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		if (errorMessage != null)
			broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
