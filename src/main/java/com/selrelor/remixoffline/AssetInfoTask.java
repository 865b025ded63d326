package com.selrelor.remixoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's tags (artist, album, year) from its AssetFileDescriptor with
 * MediaMetadataRetriever. The outcome goes, on the main thread, to the listener given to the
 * constructor: an InfoCallback gets the details (null when the track could not be read); a
 * RemoteTrackTaskListener, which has no place for tags, gets TrackInfo.empty() or the error.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackDetails> {

	private final InfoCallback callback;
	private final RemoteTrackTaskListener listener;
	private RuntimeException error;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public AssetInfoTask(RemoteTrackTaskListener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			error = e;
			return null;
		} finally {
			TrackDetails.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		if (callback != null)
			callback.onInfoReceived(details);
		else if (details != null)
			listener.onTrackInfoAvailable(null, TrackInfo.empty());
		else
			listener.onError(error);
	}
}
