package com.selrelor.remixoffline;

/**
 * What a live stream's status page tells: the song now playing, whether the stream is online, its
 * listener counts and bitrate. empty() is one shared instance, which the screens compare with ==
 * to mean "no stream info".
 */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the stream is online. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/** The values in the order the status page lists them. */
	public TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static TrackInfo empty() {
		return EMPTY;
	}

	/** "" when the stream names no song. */
	public String getSongTitle() {
		return songTitle;
	}
}
