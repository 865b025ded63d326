package com.selrelor.remixoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's tags (artist, album, year) from its url with MediaMetadataRetriever. The
 * outcome goes, on the main thread, to the listener given to the constructor: an InfoCallback gets
 * the details (null when the track could not be read); a RemoteTrackTaskListener, which has no place
 * for tags, gets TrackInfo.empty() or the error.
 */
public class RemoteTrackInfoTask extends LoadTask<String, TrackDetails> {

	private final InfoCallback callback;
	private final RemoteTrackTaskListener listener;
	private String url;
	private RuntimeException error;

	public RemoteTrackInfoTask(InfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public RemoteTrackInfoTask(RemoteTrackTaskListener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... urls) {
		url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only this form of setDataSource takes an http url.
			retriever.setDataSource(url, new HashMap<String, String>());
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
			listener.onTrackInfoAvailable(url, TrackInfo.empty());
		else
			listener.onError(error);
	}
}
