/*
 * Sends start commands to AudioService through a ServiceController while ShadowMediaPlayer gives
 * each source a length and, for one URL, an error. The receiver records every broadcast in events
 * as the state name, "text" with the now-playing title, "error" with the message, or "track", and
 * tests compare these sequences. setUp builds the Audio559984 playlist from its resource arrays;
 * play sets the repeat and shuffle modes, starts a track and clears events so that only what
 * follows is checked. The last test runs the playlist manager to save and reload the playlist
 * requested by a play intent.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * The only source the media info provider makes fail.
	 */
	private static final String BAD_URL = "http://127.0.0.1:9/unplayable.mp3";
	private static final String EXTRA = "com.selrelor.remixoffline.extra.";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// As a device would: every track plays for one second; the bad url fails once started.
		// Bundled assets are told apart by their offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			MediaInfo info = new MediaInfo(1000, 0);
			// Compared as a DataSource, the form in which the shadow player identifies sources.
			if (source.equals(DataSource.toDataSource(BAD_URL)))
				info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction("com.selrelor.remixoffline.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String action = intent.getAction();
				if (action.endsWith("STATE_CHANGED"))
					events.add(intent.getStringExtra(EXTRA + "STATE"));
				else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED"))
					events.add("text " + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
				else if (action.endsWith("ERROR"))
					events.add("error " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
				else
					events.add("track");
			}
		}, filter);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.playlistKey = "Audio559984/playlist_991812_869516_559984";
		playlist = builder.withResources(context, R.array.Audio559984_track_files, R.array.Audio559984_track_titles,
				R.array.Audio559984_track_descriptions, R.array.Audio559984_track_types).build();
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	/**
	 * TRACK_INDEX is only added for a non-negative index; idling the main looper delivers posted
	 * work and local broadcasts before the test asserts.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		if (trackIndex >= 0)
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int trackIndex, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
		playlist.repeatMode = repeat;
		playlist.shuffleMode = shuffle;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), trackIndex);
		events.clear();
	}

	/**
	 * The events of starting a track: the track change, its title, then Preparing and Playing.
	 */
	private List<String> playing(String title) {
		return Arrays.asList("track", "text " + title, "Preparing", "Playing");
	}

	@Test
	public void playPauseResumeStop() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// Index 1 is "Middle Tone"; the duration comes from the 1000 ms the provider gives every
		// source.
		assertEquals(playing("Middle Tone"), events);
		assertEquals("Middle Tone", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		events.clear();
		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("Paused"), events);
		send(service.getPlayAction(), 1);
		send(service.getStopAction(), -1);
		// Events were not cleared after the pause, so "Paused" is still first.
		assertEquals(Arrays.asList("Paused", "Playing", "Stopped"), events);
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
	}

	@Test
	public void nextAndPreviousFollowTheModes() {
		// Index 2 is the last track, so next with repeat off stops instead of moving on.
		play(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		send(service.getNextAction(), -1);
		assertEquals(Arrays.asList("Stopped"), events);

		play(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		send(service.getNextAction(), -1);
		// ALL_TRACKS wraps from the last track to index 0, "Low Tone", and previous wraps back to
		// index 2.
		assertEquals(playing("Low Tone"), events);
		events.clear();
		send(service.getPreviousAction(), -1);
		assertEquals(playing("High Tone"), events);

		play(2, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		send(service.getNextAction(), -1);
		// Under ONE_TRACK, next still moves on, wrapping from index 2 to 0.
		assertEquals(0, playlist.getCurrentIndex());

		play(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		playlist.shuffle();
		send(service.getNextAction(), -1);
		int second = playlist.getCurrentIndex();
		send(service.getNextAction(), -1);
		// The shuffled order is random, so the two tracks visited after index 1 are compared as a
		// set; a third next stops.
		assertEquals(new HashSet<>(Arrays.asList(0, 2)), new HashSet<>(Arrays.asList(second, playlist.getCurrentIndex())));
		events.clear();
		send(service.getNextAction(), -1);
		assertEquals(Arrays.asList("Stopped"), events);
	}

	@Test
	public void endOfTrackMovesOnByTheModes() {
		Duration track = Duration.ofMillis(1000);
		play(0, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		// Idling for one track's length lets its completion fire and the service choose what plays
		// next.
		shadowOf(Looper.getMainLooper()).idleFor(track);
		assertEquals(playing("Low Tone"), events);

		play(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		shadowOf(Looper.getMainLooper()).idleFor(track);
		assertEquals(playing("Low Tone"), events);

		play(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		shadowOf(Looper.getMainLooper()).idleFor(track);
		// With repeat off, track 1 is followed by track 2; the end of track 2 stops playback.
		assertEquals(playing("High Tone"), events);
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(track);
		assertEquals(Arrays.asList("Stopped"), events);
	}

	@Test
	public void unplayableSourceBroadcastsError() {
		// A playlist with one remote track built without resources.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Remote/list", null);
		playlist = builder.addTracks(new String[] {BAD_URL}, new String[] {"Gone"}, new String[] {""}, new String[] {"remote"}).build();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// Playback starts, then the scheduled error stops it and broadcasts a message naming the
		// track.
		assertEquals(Arrays.asList("track", "text Gone", "Preparing", "Playing", "Stopped", "error Unable to play Gone."), events);
	}

	@Test
	public void playPendingIntentForAnotherPlaylistHasTheManagerLoadItThenPlays() throws Exception {
		Audio559984_PlaylistManager manager = Robolectric.buildService(Audio559984_PlaylistManager.class).create().get();
		Audio559984_PlaylistManager.setCurrentPlaylist(playlist);
		// Saves the current playlist so the load intent below has a file to read.
		manager.onHandleIntent(new Intent("com.selrelor.remixoffline.Audio559984.PlaylistManager.action.SAVE")
				.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", "Audio559984_playlist.json"));

		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 2);
		play.putExtra(EXTRA + "PLAYER_TYPE", 0);
		play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio559984_PlaylistManager.getActionPrefix());
		play.putExtra(EXTRA + "TITLE", "High Tone");
		Intent load = Audio559984_PlaylistManager.createLoadIntent(context, "Audio559984_playlist.json");
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Sending through a PendingIntent makes Robolectric record the play intent as a started
		// service.
		PendingIntent.getService(context, 2, play, PendingIntent.FLAG_IMMUTABLE).send();

		// The service holds no playlist yet, so it sends the load intent, which is handed to the
		// manager.
		controller.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 1);
		Intent loadRequest = shadowOf(context).getNextStartedService();
		assertEquals(Audio559984_PlaylistManager.class.getName(), loadRequest.getComponent().getClassName());
		manager.onHandleIntent(loadRequest);
		shadowOf(Looper.getMainLooper()).idle();

		// The service ends up with a new playlist equal to the saved one, at the requested index.
		assertTrue(service.getPlaylist() != playlist && service.getPlaylist().isSameAs(playlist));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		// A "text High Tone" event comes first, ahead of the usual sequence for starting a track.
		assertEquals(Arrays.asList("text High Tone", "track", "text High Tone", "Preparing", "Playing"), events);
	}
}
