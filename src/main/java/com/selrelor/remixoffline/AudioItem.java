package com.selrelor.remixoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (url is its file name under the playlist folder), a
 * remote file (url is its http address) or a live stream (url is the stream's address).
 */
public class AudioItem implements Parcelable {

	public enum StreamType {
		ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

	public final String title;
	public final String description;
	public final String url;
	public final StreamType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String title, String description, String url, StreamType type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	/** The shared placeholder item, compared with == or isSameAs. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && equal(url, other.url) && equal(title, other.title);
	}

	public boolean isAsset() {
		return type == StreamType.ASSET;
	}

	/** A remote file can be downloaded to the offline cache; assets and live streams cannot. */
	public boolean isCacheable() {
		return type == StreamType.REMOTE;
	}

	/** Only a remote file or stream has an address that means something to another app. */
	public boolean hasShareableUri() {
		return type != StreamType.ASSET && url != null && url.length() > 0;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
