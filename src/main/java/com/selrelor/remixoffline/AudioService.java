package com.selrelor.remixoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with a MediaPlayer: bundled assets from assets/&lt;playlist folder&gt;/, remote
 * files and live streams by their url. Screens bind it (ServiceBinder) and send it the actions its
 * get…Action() methods name; it reports through local broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR). At the end of a track it moves on by the
 * playlist's repeat and shuffle modes.
 * <p>
 * A PLAY whose PLAYLIST_ID names a playlist the service does not hold sends its
 * PLAYLIST_LOAD_INTENT and waits: the playlist manager hands the loaded playlist over through
 * onPlaylistLoaded, and the track is played then. The manager's NOT_LOADED or loading-error
 * broadcast (under PLAYLIST_MANAGER_PREFIX) ends the wait with an ERROR broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.selrelor.remixoffline.audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREV = ACTION_PREFIX + "PREV";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	private static final String EXTRA_PREFIX = "com.selrelor.remixoffline.extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private static final String BROADCAST_PREFIX = "com.selrelor.remixoffline.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String MANAGER_EXTRA_STATUS = "com.selrelor.remixoffline.PlaylistManager.extra.STATUS";
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The created instance, for the managers' static hooks; only touched on the main thread. */
	private static AudioService instance;

	/** Track index a PLAY falls back to when it names no valid track; screens reset it to 0. */
	public int startIndex;

	private LocalBroadcastManager broadcastManager;
	private Handler handler;
	private MediaPlayer player;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private int playerType;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	/** A PLAY waiting for its playlist to be loaded; it starts by itself while autoResume is set. */
	private boolean autoResume;
	private String pendingPlaylistId;
	private int pendingIndex;
	private BroadcastReceiver managerReceiver;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing && prepared) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/** Called by a playlist manager (on its worker thread) once it has loaded a playlist. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && service.autoResume && playlist.id != null
						&& playlist.id.equals(service.pendingPlaylistId)) {
					int index = service.pendingIndex;
					service.endWait();
					service.setPlaylist(playlist);
					service.play(playlist.isValidIndex(index) ? index : service.startIndex);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager once it has expanded a playlist: a PLAY waiting for that
	 * playlist is dropped, since its track index referred to the stored list.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
					service.endWait();
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onDestroy() {
		endWait();
		releasePlayer();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL))
				play(playlist.getCurrentIndex());
			else
				stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		} else if (ACTION_START.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the held playlist, or resumes a paused track when the index is the
	 * current one or names none. An index that names no track falls back to startIndex.
	 */
	private void handlePlay(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			waitForPlaylist(playlistId, index, intent);
			return;
		}
		if (playlist == null)
			return;
		boolean valid = playlist.isValidIndex(index);
		if (state == PlaybackState.Paused && prepared
				&& (!valid || (index == playlist.getCurrentIndex() && AudioItem.isSame(playlist.getItem(index), currentItem)))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		play(valid ? index : startIndex);
	}

	private void waitForPlaylist(String playlistId, int index, Intent intent) {
		endWait();
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		autoResume = true;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			nowPlayingText = title;
			broadcastNowPlayingText();
		}
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (prefix != null) {
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent broadcast) {
					String status = broadcast.getStringExtra(MANAGER_EXTRA_STATUS);
					if (broadcast.getAction().endsWith(".PLAYLIST_NOT_LOADED") || PlaylistStatus.ERROR_LOADING.name().equals(status)
							|| PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
						endWait();
						broadcastError(getString(R.string.unable_to_load_playlist));
					}
				}
			};
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if (loadIntent == null)
				throw new PendingIntent.CanceledException("no load intent");
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			endWait();
			broadcastError(getString(R.string.unable_to_load_playlist));
		}
	}

	private void endWait() {
		autoResume = false;
		pendingPlaylistId = null;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void play(int index) {
		releasePlayer();
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		playlist.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = (item.title != null) ? item.title : "";
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = "".equals(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceCause.COMPLETED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	/** The current track cannot be played: playback stops and ERROR names the track. */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
	}

	private void pause() {
		if (state == PlaybackState.Playing && prepared) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		prepared = false;
		if (handler != null)
			handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing)
			positionUpdater.run();
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playlist the screens show; the playing track goes on until the next action. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null)
			playlist.playbackState = state;
	}

	/** false drops a PLAY that waits for its playlist: the screen has handed a playlist over. */
	public void setAutoResume(boolean autoResume) {
		if (!autoResume)
			endWait();
		this.autoResume = autoResume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is prepared: duration and position are known. */
	public boolean isPrepared() {
		return prepared;
	}

	/** Playing over the network (a remote file or a live stream) rather than a bundled asset. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** The track last played, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In ms; -1 until a track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** In ms; -1 until a track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcastPosition(position);
		}
	}
}
