package com.selrelor.remixoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the repeat and shuffle modes and the order the
 * tracks play in. The screen, the AudioService and the playlist managers share Playlist objects;
 * isSameAs (same id) tells whether two of them stand for the same playlist.
 * <p>
 * A playlist is built from four string arrays (files, titles, descriptions, track types). The
 * track-type words are:
 * <ul>
 * <li>{@code asset}: the file is bundled under assets/&lt;folder&gt;/ (see {@link #folder});</li>
 * <li>{@code remote}: the file is the http(s) address of an audio file;</li>
 * <li>{@code live}: the file is the address of a live stream;</li>
 * <li>{@code playlist}: the file is the http(s) address of an M3U listing. Such an entry makes the
 * playlist expandable: PlaylistBuilder.addTracks replaces it by the remote tracks the listing
 * names (titled by its #EXTINF lines, else by the entry's title).</li>
 * </ul>
 * Any other word counts as {@code asset}.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Where the tracks come from: the screen's resource arrays. */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on. ONE_TRACK repeats the track only when it ended (COMPLETED); a
	 * MANUAL move under ONE_TRACK goes on and wraps as ALL_TRACKS does.
	 */
	public enum AdvanceCause {
		MANUAL, COMPLETED
	}

	public static final String TYPE_ASSET = "asset";
	public static final String TYPE_REMOTE = "remote";
	public static final String TYPE_LIVE = "live";
	public static final String TYPE_PLAYLIST = "playlist";

	private static final Random random = new Random();

	/** The playlist key, "folder/name", e.g. "Audio559984/playlist_991812_869516_559984". */
	public final String id;
	/** The class name of the screen that owns the playlist. */
	public final String name;
	/** Asset folder of the bundled tracks: the part of the id before its last '/', or "". */
	public final String folder;
	public String title;
	public PlaylistSource source;
	public String description;
	public int version;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The service's state for this playlist, kept by the AudioService and copied by the screens. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** Track indices in SHUFFLE play order; made by shuffle(). */
	private int[] order;

	private Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = folderOf(id);
		this.items = items;
	}

	private static String folderOf(String id) {
		int slash = (id != null) ? id.lastIndexOf('/') : -1;
		return (slash > 0) ? id.substring(0, slash) : "";
	}

	/**
	 * True when the track types hold a "playlist" entry (with a file), which expansion replaces by
	 * the tracks it lists.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Called by the screens before they compare the service's playlist with a newly loaded one.
	 * Playlists share no state that has to be settled first, so there is nothing to do.
	 */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The url of the track at index (the key of its cache entry), or null. */
	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when the item is not in the playlist. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item || items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	/** -1 when no track has this url. */
	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url))
				return i;
		}
		return -1;
	}

	/** Same playlist: the same id. */
	public boolean isSameAs(Playlist other) {
		if (other == null)
			return false;
		return (id == null) ? other == this : id.equals(other.id);
	}

	/** The same tracks in the same list order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/** The same playlist with the same tracks and the same current track. */
	public boolean isEquivalent(Playlist other) {
		return isSameAs(other) && hasSameTracks(other) && currentIndex == other.currentIndex;
	}

	/** Makes a new random play order for SHUFFLE mode; the current track comes first. */
	public void shuffle() {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex)
				indices.add(i);
		}
		Collections.shuffle(indices, random);
		if (isValidIndex(currentIndex))
			indices.add(0, currentIndex);
		order = new int[indices.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = indices.get(i);
	}

	/** Position of the current track in the play order, -1 when there is none. */
	private int orderPosition() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null || order.length != items.size())
				shuffle();
			for (int i = 0; i < order.length; i++) {
				if (order[i] == currentIndex)
					return i;
			}
			return -1;
		}
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	private int trackAt(int position) {
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
	}

	/**
	 * Moves to the next track in play order. At the end OFF stays (false) and the other modes wrap;
	 * a COMPLETED track under ONE_TRACK stays current. With no current track, the first is taken.
	 * Returns whether there is a track to play.
	 */
	public boolean advance(AdvanceCause cause) {
		int count = items.size();
		if (count == 0)
			return false;
		if (cause == AdvanceCause.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		int position = orderPosition() + 1;
		if (position >= count) {
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order. At the start OFF stays (false) and the other modes
	 * wrap to the last; with no current track, the first is taken.
	 */
	public boolean previous() {
		int count = items.size();
		if (count == 0)
			return false;
		int position = orderPosition();
		if (position == -1) {
			position = 0;
		} else if (position == 0) {
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = count - 1;
		} else {
			position--;
		}
		currentIndex = trackAt(position);
		return true;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("title", title);
		json.put("source", (source != null) ? source.name() : null);
		json.put("description", description);
		json.put("version", version);
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			JSONObject track = new JSONObject();
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("url", item.url);
			track.put("type", item.type.name());
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		List<AudioItem> items = new ArrayList<>();
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
					track.getString("url"), AudioItem.StreamType.valueOf(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
		playlist.title = json.optString("title", null);
		String source = json.optString("source", null);
		playlist.source = (source != null) ? PlaylistSource.valueOf(source) : null;
		playlist.description = json.optString("description", null);
		playlist.version = json.optInt("version");
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.currentIndex = json.optInt("currentIndex", -1);
		return playlist;
	}

	/**
	 * Builds a playlist from the four string arrays. The screens create it with their Context and
	 * set playlistKey; the managers create it with an existing playlist's id and name.
	 * addTracks runs on the managers' worker thread and may be cancelled from the main thread.
	 */
	public static class PlaylistBuilder {

		private static final int TIMEOUT_MILLIS = 15000;

		public String playlistKey;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String description;
		public int version;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean adding;
		private volatile boolean building;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistBuilder(Context context) {
			ownerClassName = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name) {
			playlistKey = id;
			ownerClassName = name;
		}

		/** addTracks with the four arrays read from resources. */
		public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/**
		 * Adds one track per file, expanding "playlist" entries by fetching their listing. A listing
		 * that cannot be read makes build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			adding = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					String title = (i < titles.length) ? titles[i] : "";
					String description = (i < descriptions.length) ? descriptions[i] : "";
					String type = (i < trackTypes.length) ? trackTypes[i].trim() : TYPE_ASSET;
					String file = files[i].trim();
					if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
						addListedTracks(file, title, description);
					} else {
						AudioItem.StreamType streamType = TYPE_REMOTE.equalsIgnoreCase(type) ? AudioItem.StreamType.REMOTE
								: TYPE_LIVE.equalsIgnoreCase(type) ? AudioItem.StreamType.LIVE_STREAM : AudioItem.StreamType.ASSET;
						items.add(new AudioItem(title, description, file, streamType));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				adding = false;
			}
			return this;
		}

		private void addListedTracks(String listingUrl, String title, String description) throws IOException {
			URL base = new URL(listingUrl);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				int code = connection.getResponseCode();
				if (code < 200 || code >= 300)
					throw new IOException("HTTP " + code + ": " + listingUrl);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String trackTitle = null;
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						trackTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String url = new URL(base, line).toString();
						boolean titled = trackTitle != null && trackTitle.length() > 0;
						items.add(new AudioItem(titled ? trackTitle : title, description, url, AudioItem.StreamType.REMOTE));
						trackTitle = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** Null when cancelled or when a listing could not be read. */
		public Playlist build() {
			building = true;
			try {
				if (cancelled || failed)
					return null;
				Playlist playlist = new Playlist(playlistKey, ownerClassName, new ArrayList<>(items));
				playlist.title = title;
				playlist.source = source;
				playlist.description = description;
				playlist.version = version;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				return playlist;
			} finally {
				building = false;
			}
		}

		public boolean isAdding() {
			return adding;
		}

		public boolean isBuilding() {
			return building;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Writes a playlist with its timestamp to a named file in the app's storage and reads it back.
	 * state may be set to CANCELLED from another thread while a load runs.
	 */
	public static class PlaylistStore {

		public enum StoreState {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile StoreState state = StoreState.IDLE;
		/** When the playlist was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException; a read error, or content that is no stored
		 * playlist, IOException. Either leaves the store FAILED.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = StoreState.LOADING;
			String text;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1 && state != StoreState.CANCELLED)
					bytes.write(buffer, 0, read);
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				if (state != StoreState.CANCELLED)
					state = StoreState.FAILED;
				throw e;
			}
			if (state == StoreState.CANCELLED)
				return;
			try {
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				if (state != StoreState.CANCELLED)
					state = StoreState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				if (state != StoreState.CANCELLED)
					state = StoreState.FAILED;
				throw new IOException(e);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = StoreState.SAVING;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("playlist", playlist.toJson());
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				state = StoreState.DONE;
			} catch (JSONException e) {
				state = StoreState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = StoreState.FAILED;
				throw e;
			}
		}

		/** The loaded playlist, or null. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isLoading() {
			return state == StoreState.LOADING;
		}

		public boolean isSaving() {
			return state == StoreState.SAVING;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StoreState.FAILED;
		}
	}
}
