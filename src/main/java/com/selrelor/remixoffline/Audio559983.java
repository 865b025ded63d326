package com.selrelor.remixoffline;

import android.app.Activity;
import android.widget.Toast;

/**
 * The screen its track-info callbacks report to, holding only what they read and write (named as
 * in Audio559985). Nothing starts it.
 */
public abstract class Audio559983 extends Activity {

	/** Set while dialog 2 shows the track info fields. */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/** The item whose track info is loading, and its task. */
	AudioItem pendingItem;
	LoadTask currentTask;

	/** url of the last live stream whose status page could not be read */
	volatile String lastBadHtml;

	/** Clears the load, then shows dialog 2 with the item and the stream's info. */
	abstract void showTrackInfoDialog(AudioItem item, TrackInfo trackInfo);

	/**
	 * Handles track loading for one item. Errors -1 and -3 keep the stream url; every other error
	 * code is ignored.
	 */
	static final class LiveStreamInfoCallback implements LiveStreamTask.TrackLoadListener {
		final Audio559983 audio;
		final AudioItem item;

		LiveStreamInfoCallback(final Audio559983 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(TrackInfo metaData) {
			audio.showTrackInfoDialog(item, metaData);
		}

		@Override
		public final void onLoadFailed(final String streamUrl, final int error) {
			switch (error) {
				case -1:
				case -3:
					audio.lastBadHtml = streamUrl;
					break;
			}
		}
	}

	/**
	 * Fills the track info fields for one item from the loaded details, then swaps dialog 3 for dialog
	 * 2.
	 */
	static final class TrackInfoCallback implements InfoCallback {
		final Audio559983 audio;

		final AudioItem item;


		TrackInfoCallback(final Audio559983 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onInfoReceived(
				final TrackDetails trackDetails) {
			audio.removeDialog(3);

			audio.currentTask = null;

			audio.trackInfoTitle = item.title;
			// Null details blank artist, album and year, so values from an earlier track never remain.
			if (trackDetails != null) {
				audio.trackInfoArtist = trackDetails.artist;
				audio.trackInfoAlbum = trackDetails.album;
				audio.trackInfoYear = trackDetails.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// The shoutcast field is always cleared on this path.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.trackInfoScrollY = 0;

			audio.showingTrackInfo = true;
			audio.pendingItem = null;
			audio.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description. All other fields are blanked so no
	 * earlier track's values remain.
	 */
	static final class TrackInfoFailureRunnable implements Runnable {
		final Audio559983 audio;
		final AudioItem item;

		TrackInfoFailureRunnable(final Audio559983 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);

			audio.currentTask = null;
			audio.pendingItem = null;

			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.trackInfoScrollY = 0;

			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and reports the failure with a long toast.
	 */
	static final class TrackInfoDismissRunnable implements Runnable {
		final Audio559983 audio;

		TrackInfoDismissRunnable(final Audio559983 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(
					audio,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
