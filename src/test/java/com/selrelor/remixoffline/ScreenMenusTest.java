/*
 * Runs the screens' options menu, their playlist manager's load and expand broadcasts, and the
 * cache context-menu actions against remote tracks served from a loopback HTTP server. Each test
 * launches the screens through AppLauncher. It saves a playlist of server URLs in the app's files,
 * has the screen's manager load it, and then polls with await, pumping AppLauncher, until the
 * expected rows, cache states or player states appear. The manager's static createLoadIntent and
 * readStatus are found by reflection from the screen class name. setUp and tearDown manage the
 * server, the latch that holds back "slow.mp3", and the static cache map and launcher, all shared
 * across tests.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The screens' options menu, their playlist manager's load and expand broadcasts, and the cache
 * actions, each run on both screens started from the launcher (AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenusTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every request for slow.mp3 until tearDown counts it down or 10 s pass, so that track
	 * stays in the downloading state while the test acts on it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// External storage is reported as mounted for the cache actions these tests drive.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				if (exchange.getRequestURI().getPath().endsWith("slow.mp3"))
					release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = "audio".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A cached thread pool lets other requests be answered while a slow.mp3 handler is blocked
		// on the latch.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Base URL ends in "/", so track URLs are base plus screen name plus file.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// Releases any blocked slow.mp3 handler before stopping the server.
		release.countDown();
		server.stop(0);
		// Clears the static registration of the shared cache file so the next test starts without
		// it.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AppLauncher.shutDown();
	}

	@Test
	public void optionsMenuSharesGoesToTheCurrentTrackAndStops() throws Exception {
		for (Intent intent : AppLauncher.launcherIntents()) {
			// The launcher is hosted anew for each screen, and tearDown shuts it down once at the
			// end.
			AppLauncher.host();
			Activity screen = AppLauncher.launch(intent).get();
			String two = base + screen.getClass().getSimpleName() + "/two.mp3";
			Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
			// The shipped playlists hold no expandable entry, so no refresh item is offered.
			assertNull(menu.findItem(R.id.refresh));
			// Before any playlist is loaded, the shared text is only the screen title.
			assertEquals("Listening to " + screen.getTitle(), share(menu));

			loadSaved(screen, "one.mp3", "two.mp3");
			// Clicking the second row makes Two the track the share text describes, including its
			// URL.
			row(screen, 1).performClick();
			AppLauncher.pump();
			assertEquals("Listening to Two " + two, share(menu));
			menu.performIdentifierAction(R.id.goto_current_track, 0);
			// Going to the current track here is expected to show the no_current_track toast.
			assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
			menu.performIdentifierAction(R.id.stop, 0);
			AppLauncher.pump();
			// After stop, row 1 still carries the "(current)" mark.
			assertTrue(AppLauncher.rows(screen).get(1).endsWith("(current)"));
			// Stopped, the current row is described instead.
			assertEquals("Listening to Two " + two, share(menu));
		}
	}

	@Test
	public void managerLoadsTheSavedPlaylistOrTheScreenExpandsItWhenNoneIsSaved() throws Exception {
		// Here the launcher is hosted once and both screens run in it.
		AppLauncher.host();
		for (Intent intent : AppLauncher.launcherIntents()) {
			Activity screen = AppLauncher.launch(intent).get();
			String name = screen.getClass().getSimpleName();
			File saved = app.getFileStreamPath(name + "_playlist.json");
			// No saved playlist exists at first, so the load must fail and the screen must expand
			// and save its playlist.
			assertFalse(saved.exists());
			// PLAYLIST_NOT_LOADED: the screen has the manager expand its tracks and save them.
			app.startService(load(screen));
			await(() -> saved.exists());
			// The manager's stored status ends as SAVED, and the list shows the three bundled
			// tracks.
			assertEquals(PlaylistStatus.SAVED, status(screen));
			assertEquals(3, AppLauncher.rows(screen).size());

			// PLAYLIST_LOADED: the saved playlist replaces the list.
			loadSaved(screen, "one.mp3", "two.mp3");
			assertEquals(Arrays.asList("One | First", "Two | Second"), AppLauncher.rows(screen));
		}
	}

	@Test
	public void cacheServiceIsBoundWhileStartedAndTheCacheGroupsActOnIt() throws Exception {
		for (Intent intent : AppLauncher.launcherIntents()) {
			AppLauncher.host();
			// Service instances are taken before launch so the test can inspect the cache and the
			// player the screen drives.
			AudioCacheService cache = AppLauncher.service(AudioCacheService.class);
			AudioService player = AppLauncher.service(AudioService.class);
			ActivityController<Activity> controller = AppLauncher.launch(intent);
			Activity screen = controller.get();
			String name = screen.getClass().getSimpleName();
			// The screen's private cacheConnection field is read by reflection to check that it is
			// bound now and unbound later.
			Object connection = ReflectionHelpers.getField(screen, "cacheConnection");
			assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
			// Connected: the shared cache file is opened and the screen's own one asked for.
			assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
			// Waits until the cache service has recorded, in its preferences, that the screen's
			// own cache file was not found.
			await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + name + "_cache.dat", false));

			loadSaved(screen, "one.mp3", "two.mp3", "slow.mp3");
			String one = base + name + "/one.mp3", two = base + name + "/two.mp3", slow = base + name + "/slow.mp3";
			// Selecting group 12 on rows 0 and 2 must leave one.mp3 cached while slow.mp3, held
			// back by the latch, is still downloading.
			select(screen, 12, 0);
			select(screen, 12, 2);
			await(() -> cache.isInCache(one) && cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
			// Group 13 on row 2 must leave slow.mp3 CANCELLED, and one.mp3 must have a file on
			// disk.
			select(screen, 13, 2);
			await(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
			File file = new File(cache.getCachedPath(one));
			assertTrue(file.exists());
			// Group 19 on row 0 must remove both the cached file and the cache entry for one.mp3.
			select(screen, 19, 0);
			await(() -> !file.exists() && !cache.isInCache(one));

			// Group 11 on row 1 must cache two.mp3 and start the player on it.
			select(screen, 11, 1);
			await(() -> cache.isInCache(two) && player.isPlaying());
			assertEquals("Two", player.getNowPlayingText());
			select(screen, 16, 1);
			assertTrue(player.isPaused());
			select(screen, 15, 1);
			assertTrue(player.isPlaying());
			// Lets 400 ms of playback pass so the position has moved before group 18 is selected,
			// which must leave a smaller position.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			int played = player.getPosition();
			select(screen, 18, 1);
			assertTrue(player.getPosition() < played);

			// Stopped, the screen unbinds; started again, it binds anew and the sync marks the
			// playing track.
			controller.pause().stop();
			assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
			assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(two).state);
			// Restarting binds again, and the resync must mark the playing track STREAMING; group
			// 17 then must stop the player.
			controller.restart().resume();
			await(() -> cache.getCacheItem(two).state == CacheItem.CacheState.STREAMING);
			select(screen, 17, 1);
			assertTrue(player.isStopped());
		}
	}

	/** The LOAD request of the screen's playlist manager, for any age of saved playlist. */
	private Intent load(Activity screen) throws Exception {
		// Looks up the manager class named after the screen class plus "_PlaylistManager" and
		// calls its static createLoadIntent(Context, String).
		return (Intent) Class.forName(screen.getClass().getName() + "_PlaylistManager").getDeclaredMethod("createLoadIntent",
				Context.class, String.class).invoke(null, app, screen.getClass().getSimpleName() + "_playlist.json");
	}

	private static PlaylistStatus status(Activity screen) throws Exception {
		// Calls the manager's static readStatus with the screen as the ContextWrapper.
		return (PlaylistStatus) Class.forName(screen.getClass().getName() + "_PlaylistManager")
				.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, screen);
	}

	/**
	 * Saves the screen's playlist with remote tracks on the loopback server, as an earlier session
	 * whose playlist was expanded from a listing leaves it, and has the screen's manager load it, as
	 * the LOAD intent an expandable screen sends on start, or AudioService's load intent, does.
	 */
	private void loadSaved(Activity screen, String... files) throws Exception {
		String name = screen.getClass().getSimpleName();
		String[] urls = new String[files.length], types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			urls[i] = base + name + "/" + files[i];
			types[i] = "remote";
		}
		// The titles and descriptions always hold three entries, so callers pass at most three
		// files; the playlist's second argument is the screen's class name.
		Playlist playlist = new Playlist.PlaylistBuilder(name + "/playlist_991812_869516_" + name.substring(5), screen.getClass().getName())
				.addTracks(urls, new String[] {"One", "Two", "Slow"}, new String[] {"First", "Second", "Third"}, types).build();
		// Written to the same "<screen>_playlist.json" name that load() asks the manager to read.
		new Playlist.PlaylistStore(playlist).save(app, name + "_playlist.json");
		app.startService(load(screen));
		// Waits for one row per file with the first starting "One", which sets the loaded list
		// apart from the bundled tracks.
		await(() -> AppLauncher.rows(screen).size() == files.length && AppLauncher.rows(screen).get(0).startsWith("One"));
	}

	private String share(Menu menu) {
		menu.performIdentifierAction(R.id.share, 0);
		// Takes the next started activity intent from the shadow app, so each share() call reads a
		// new send intent.
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static View row(Activity screen, int position) {
		// getChildAt indexes the laid-out child views, which match list positions only while the
		// list is not scrolled.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	/** Selects the context-menu item of a group for a row, as onCreateItemContextMenu makes them. */
	private static void select(Activity screen, int group, int position) throws Exception {
		// The item id is the row position and the group id selects the action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
		AppLauncher.pump();
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Polls for up to 10 s: it pumps the launcher before each check, fails with "timed out"
		// after the deadline, and sleeps 5 ms between tries.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			AppLauncher.pump();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
