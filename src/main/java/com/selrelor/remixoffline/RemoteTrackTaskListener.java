package com.selrelor.remixoffline;

/**
 * Receives, on the main thread, the outcome of a track-info task together with the url the task
 * was given (null for a bundled track).
 */
public interface RemoteTrackTaskListener {

	/** Why a live stream's status page gave no info. */
	enum TrackReason {
		/** The page could not be read. */
		UNREACHABLE(-1),
		/** The page does not hold the status values. */
		UNPARSABLE(-3);

		/** The error code LiveStreamTask.TrackLoadListener.onLoadFailed gets for this reason. */
		public final int code;

		TrackReason(int code) {
			this.code = code;
		}
	}

	/** A live stream's status, or TrackInfo.empty() for a file, which has no status page. */
	void onTrackInfoAvailable(String trackUrl, TrackInfo info);

	/** The live stream's status page gave no info. */
	void onTrackInfoAvailable(String trackUrl, TrackReason reason);

	/** A bundled or remote file could not be read. */
	void onError(Throwable t);
}
