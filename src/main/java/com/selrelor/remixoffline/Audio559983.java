package com.selrelor.remixoffline;

import android.app.Activity;

/**
 * The screen the track-info callbacks Audio559983$16..$19 report to, holding only what they read
 * and write (named as in Audio559985). Nothing starts it.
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
}
