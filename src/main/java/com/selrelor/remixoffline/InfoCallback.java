package com.selrelor.remixoffline;

/**
 * Receives, on the main thread, the tags an AssetInfoTask or RemoteTrackInfoTask read: null details
 * when the file could not be read.
 */
public interface InfoCallback {

	void onInfoReceived(TrackDetails details);
}
