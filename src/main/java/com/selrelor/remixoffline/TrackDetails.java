package com.selrelor.remixoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's own tags as read from its file; a tag the file lacks is "".
 */
public class TrackDetails {

	public final String artist;
	public final String album;
	public final String year;

	public TrackDetails(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the retriever's data source. */
	static TrackDetails read(MediaMetadataRetriever retriever) {
		return new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// released anyway
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
