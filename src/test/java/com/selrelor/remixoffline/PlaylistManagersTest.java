/*
 * Drives the three playlist manager services through the same LOAD, SAVE, EXPAND and CANCEL
 * requests, one manager after another inside each test. Each manager is built with Robolectric. A
 * LocalBroadcastManager receiver records its broadcasts as short strings, and requests are passed
 * straight to onHandleIntent. The tests then compare the recorded broadcasts, the stored status
 * and the current playlist, each read through the Manager record's function fields. The events
 * list is shared by start() and handle(), so a test must call start() for a manager before it
 * sends that manager requests.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each test runs its requests through all three playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Prefix of every extra key, both request parameters and the STATUS extra read from
	 * broadcasts.
	 */
	private static final String EXTRA = "com.selrelor.remixoffline.PlaylistManager.extra.";

	/**
	 * Binds one manager class to its static entry points so the same test body can run against
	 * each of them.
	 */
	private static final class Manager {
		final Class<? extends IntentService> type;
		final String screen;
		final BiConsumer<IntentService, Intent> handle;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> current;
		final Function<ContextWrapper, PlaylistStatus> status;

		Manager(Class<? extends IntentService> type, BiConsumer<IntentService, Intent> handle, Consumer<Playlist> setCurrent,
				Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
			this.type = type;
			// Takes the class name's first 11 characters, the length of "Audio559983", so
			// "Audio559984_PlaylistManager" gives "Audio559984". That prefix forms the action and
			// broadcast names and the playlist key.
			this.screen = type.getSimpleName().substring(0, "Audio559983".length());
			this.handle = handle;
			this.setCurrent = setCurrent;
			this.current = current;
			this.status = status;
		}
	}

	/**
	 * Fixed list of the three managers; the order decides the order in which each test visits
	 * them.
	 */
	private static final List<Manager> MANAGERS = Arrays.asList(
			new Manager(Audio559983_PlaylistManager.class, (s, i) -> ((Audio559983_PlaylistManager) s).onHandleIntent(i),
					Audio559983_PlaylistManager::setCurrentPlaylist, Audio559983_PlaylistManager::getCurrentPlaylist,
					Audio559983_PlaylistManager::readStatus),
			new Manager(Audio559984_PlaylistManager.class, (s, i) -> ((Audio559984_PlaylistManager) s).onHandleIntent(i),
					Audio559984_PlaylistManager::setCurrentPlaylist, Audio559984_PlaylistManager::getCurrentPlaylist,
					Audio559984_PlaylistManager::readStatus),
			new Manager(Audio559985_PlaylistManager.class, (s, i) -> ((Audio559985_PlaylistManager) s).onHandleIntent(i),
					Audio559985_PlaylistManager::setCurrentPlaylist, Audio559985_PlaylistManager::getCurrentPlaylist,
					Audio559985_PlaylistManager::readStatus));

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in start() and cleared before each request, so it holds
	 * only that request's broadcasts.
	 */
	private final List<String> events = new ArrayList<>();

	/** Starts the manager and records its broadcasts as "NAME" or "NAME STATUS". */
	private ServiceController<? extends IntentService> start(Manager manager) {
		events.clear();
		// Broadcast actions are per screen, so a receiver registered for one manager does not
		// match the next manager's broadcasts.
		String prefix = "com.selrelor.remixoffline." + manager.screen + ".PlaylistManager.broadcast.";
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + name);
		// Broadcasts are expected to carry CATEGORY_DEFAULT, and a filter with that category still
		// matches them.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Strips the prefix and appends the status if one is present, e.g.
				// "PLAYLIST_NOT_LOADED STALE" or just "PLAYLIST_SAVED".
				events.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		// Only create() runs, with no start command, so requests reach the service only through
		// handle() or an explicit startCommand.
		return Robolectric.buildService(manager.type).create();
	}

	/**
	 * Builds the manager's action intent and runs it synchronously on the test thread. It then
	 * returns a copy of the broadcasts it caused, because events is cleared by the next call.
	 */
	private List<String> handle(Manager manager, IntentService service, String action, String fileName, Object... extras) {
		Intent intent = new Intent("com.selrelor.remixoffline." + manager.screen + ".PlaylistManager.action." + action);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		// Extras come as key/value pairs, so the array length must be even. Long and Integer
		// values are put as such, and any other value is cast to Boolean and throws
		// ClassCastException if it is not one.
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Long)
				intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
			else if (extras[i + 1] instanceof Integer)
				intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
			else
				intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
		}
		events.clear();
		manager.handle.accept(service, intent);
		// LocalBroadcastManager delivers through a main-looper handler, so events is only filled
		// once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(events);
	}

	private Playlist playlist(Manager manager, boolean withTracks) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// Same key, source, title, version and repeat mode each time it is called, so two calls
		// build playlists the tests can compare.
		builder.playlistKey = manager.screen + "/playlist_991812_869516";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.title = "Mixes";
		builder.version = 3;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Without tracks the result is the unexpanded playlist the EXPAND test starts from; with
		// tracks it takes the three bundled tracks from the array resources.
		if (withTracks)
			builder.withResources(context, R.array.Audio559984_track_files, R.array.Audio559984_track_titles,
					R.array.Audio559984_track_descriptions, R.array.Audio559984_track_types);
		return builder.build();
	}

	/** Saves a playlist of three tracks, current track 1, to "file.json". */
	private Playlist save(Manager manager, IntentService service) {
		Playlist saved = playlist(manager, true);
		saved.setCurrentIndex(1);
		// SAVE writes the manager's current playlist, so it has to be installed before the
		// request.
		manager.setCurrent.accept(saved);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(manager, service, "SAVE", "file.json"));
		return saved;
	}

	@Test
	public void saveThenLoadGivesBackTheSamePlaylist() {
		for (Manager manager : MANAGERS) {
			IntentService service = start(manager).get();
			Playlist saved = save(manager, service);
			// Clearing the current playlist ensures that whatever current() returns afterwards was
			// set by the LOAD.
			manager.setCurrent.accept(null);
			assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, service, "LOAD", "file.json"));
			assertEquals(PlaylistStatus.FRESH, manager.status.apply(context));
			Playlist loaded = manager.current.get();
			// The loaded playlist must be a new object that is still equivalent to the saved one;
			// the message names the screen so a failure shows which manager broke.
			assertTrue(manager.screen, loaded != saved && loaded.isEquivalent(saved));
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			// The loaded playlist's folder is expected to be the manager's screen prefix.
			assertEquals(manager.screen, loaded.folder);
			assertEquals(3, loaded.version);
		}
	}

	@Test
	public void loadOfAStaleMissingOrDamagedFileLoadsNothing() throws Exception {
		for (Manager manager : MANAGERS) {
			IntentService service = start(manager).get();
			save(manager, service);
			// Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS passed
			// next, so that LOAD must report STALE.
			Thread.sleep(5);
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(manager, service, "LOAD", "file.json", "MAX_AGE_MILLISECS", 1L));
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager, service, "LOAD", "missing.json"));
			try (OutputStream out = context.openFileOutput("damaged.json", Context.MODE_PRIVATE)) {
				// Truncated JSON written under another name, so a damaged file gives ERROR_LOADING
				// where a missing one gives NOT_FOUND.
				out.write("{\"timestamp\": 1, \"playl".getBytes("UTF-8"));
			}
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, service, "LOAD", "damaged.json"));
			// The status store keeps the last outcome, which here is the damaged load.
			assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(context));
		}
	}

	@Test
	public void expandBuildsTheTracksAndSavesWhenAsked() {
		for (Manager manager : MANAGERS) {
			IntentService service = start(manager).get();
			Playlist empty = playlist(manager, false);
			manager.setCurrent.accept(empty);
			// EXPAND takes the four array resource ids plus SAVE_AFTER_EXPANDING, and must
			// broadcast the expansion before the save.
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, service, "EXPAND", "file.json",
					"FILES_RES_ID", R.array.Audio559984_track_files, "TITLES_RES_ID", R.array.Audio559984_track_titles,
					"DESCRIPTIONS_RES_ID", R.array.Audio559984_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio559984_track_types,
					"SAVE_AFTER_EXPANDING", true));
			Playlist expanded = manager.current.get();
			// The expanded playlist must still be the same playlist as the empty one by isSameAs
			// and keep its title, now holding three tracks.
			assertTrue(expanded.isSameAs(empty) && expanded.size() == 3 && "Mixes".equals(expanded.title));
			assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));
			// Asserts the save really produced file.json and removes it before the next manager
			// runs.
			assertTrue(context.getFileStreamPath("file.json").delete());
		}
	}

	@Test
	public void loadWithAnEmptyFileNameIsAnError() {
		for (Manager manager : MANAGERS) {
			IntentService service = start(manager).get();
			// An empty file name gives a general ERROR broadcast with status ERROR_LOADING, not
			// PLAYLIST_NOT_LOADED.
			assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(manager, service, "LOAD", ""));
		}
	}

	@Test
	public void loadAfterCancelInTheSameInstanceIsCancelled() {
		for (Manager manager : MANAGERS) {
			ServiceController<? extends IntentService> controller = start(manager);
			save(manager, controller.get());
			// CANCEL reaches the same service instance through startCommand with flags 0 and start
			// id 2.
			controller.withIntent(new Intent("com.selrelor.remixoffline." + manager.screen + ".PlaylistManager.action.CANCEL"))
					.startCommand(0, 2);
			// A LOAD handled after the CANCEL on that instance is expected to fail as
			// CANCELLED_LOADING, and that status is kept.
			assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(manager, controller.get(), "LOAD", "file.json"));
			assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(context));
		}
	}
}
