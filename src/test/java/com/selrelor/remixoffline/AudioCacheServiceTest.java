/*
 * Drives AudioCacheService through onStartCommand and its public methods, then polls with await,
 * which pumps started services and the main looper until a condition on the recorded broadcasts
 * holds. setUp starts an HTTP server on a free loopback port that answers with a fixed body,
 * returns 404 under /missing, and holds /slow requests until the release latch opens. A receiver
 * appends every AudioCache broadcast to received, and got and states search that list. tearDown
 * opens the latch, destroys the services, stops the server and clears the static map registered
 * for each cache file.
 */
package com.selrelor.remixoffline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService with FileDownloader and the cache loader, saver and updater against a
 * loopback HTTP server. Started services are run the way Android runs them (AppLauncher.pump): an
 * IntentService works on its own thread, and one that stops itself in onStartCommand is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix shared by the service's actions, broadcasts and extras.
	 */
	private static final String P = "com.selrelor.remixoffline.";
	/**
	 * Every cache file name the tests use; tearDown unregisters each one's map so that a map
	 * registered in one test is not found by the next.
	 */
	private static final String[] FILES = {"audio_cache.dat", "shared.dat", "extra.dat", "first.dat", "second.dat"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
	/**
	 * /slow handlers wait on this latch; counting it down lets them answer.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final byte[] body = "not really audio".getBytes(UTF_8);
	/**
	 * A cached pool lets a held /slow request run beside other requests instead of blocking them.
	 */
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes any free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/slow")) {
				try {
					// The wait gives up after ten seconds, so a test that never releases still
					// gets its response.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			boolean found = !path.startsWith("/missing");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// For a 404, a length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.setExecutor(serverThreads);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		// STATUS_CHANGE carries per-item state changes, which states reads; the other names mark
		// downloads, deletes, errors, saves and loads.
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"})
			filter.addAction(P + "AudioCache.broadcast." + name);
		// Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Opening the latch first lets held handler threads finish before the server stops.
		release.countDown();
		for (ServiceController<AudioCacheService> controller : caches)
			controller.destroy();
		// Also destroys services that pump started and drops the LocalBroadcastManager singleton,
		// so the next test registers its receiver on a fresh one.
		AppLauncher.shutDown();
		server.stop(0);
		serverThreads.shutdownNow();
		for (String file : FILES)
			AudioCacheService.registerCacheMap(file, null);
	}

	@Test
	public void downloadGoesQueuedDownloadingDownloadedAndIsSaved() throws Exception {
		AudioCacheService svc = cache();
		svc.switchToFile("audio_cache.dat");
		String url = base + "track.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The autoplay pending intent is expected to be broadcast exactly once, after the download
		// completes.
		svc.onStartCommand(action("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
		await(() -> got("SAVED", "audio_cache.dat"));

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
		assertTrue(got("DOWNLOADING", url) && got("DOWNLOADED", url));
		File file = new File(svc.getCachedPath(url));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		int autoplays = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			autoplays += "test.AUTOPLAY".equals(sent.getAction()) ? 1 : 0;
		assertEquals(1, autoplays);
		ShadowService service = shadowOf(svc);
		// The download runs with a foreground notification, which is removed once the service
		// leaves the foreground.
		assertEquals(R.id.audio_download_notification, service.getLastForegroundNotificationId());
		assertTrue(service.isForegroundStopped() && service.getNotificationShouldRemoved());
		// The saved file holds one tab-separated line per item: the key, the state name, the two
		// fields shown and the cached file's path.
		assertTrue(read("audio_cache.dat").contains(url + "\tDOWNLOADED\t1\t0\t" + file.getPath() + "\n"));

		// Cleared so the following awaits only see broadcasts caused by the repeated request.
		received.clear();
		svc.onStartCommand(action("DOWNLOAD", url), 0, 2);
		// That request downloads nothing: the service saves, leaves the foreground, and the next download's end saves.
		await(() -> got("ALREADY_IN_CACHE", url) && got("SAVED", "audio_cache.dat"));
		assertTrue(service.isForegroundStopped());
		String later = base + "later.mp3";
		received.clear();
		// A download queued afterwards must still end with a save that records it.
		svc.queueDownload(later);
		await(() -> got("SAVED", "audio_cache.dat"));
		assertTrue(read("audio_cache.dat").contains(later + "\tDOWNLOADED\t1\t"));
	}

	@Test
	public void deleteRemovesTheFileAFailedDownloadIsAnErrorAndCancelStopsOne() throws Exception {
		AudioCacheService svc = cache();
		String url = base + "track.mp3", missing = base + "missing.mp3", slow = base + "slow.mp3";
		svc.queueDownload(url);
		await(() -> got("DOWNLOADED", url));
		File file = new File(svc.getCachedPath(url));
		assertTrue(file.exists());
		svc.onStartCommand(action("DELETE", url), 0, 1);
		await(() -> got("DELETED", url));
		assertFalse(file.exists());

		svc.queueDownload(missing);
		// Awaited for any key, so the failed item's state is then checked directly.
		await(() -> got("ERROR", null));
		assertEquals(CacheItem.CacheState.ERROR, svc.getCacheItem(missing).state);

		svc.queueDownload(slow);
		// DOWNLOADING here means the request is held at the server, which gives the cancel
		// something to stop.
		await(() -> svc.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
		svc.cancelDownload(slow);
		await(() -> svc.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
		// The download thread, let go, reports the cancel a second time and nothing else.
		release.countDown();
		// Waits for the second CANCELLED so the next assertion can show no other state followed
		// it.
		await(() -> Collections.frequency(states(slow), "CANCELLED") == 2);
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED", "CANCELLED"), states(slow));
	}

	@Test
	public void savedCacheLoadsInANewInstanceAndAnotherFileIsMergedAndDeleted() throws Exception {
		String one = base + "one.mp3", two = base + "two.mp3";
		// Each item is saved to its own file by a separate service, so the new service below can
		// only learn of them by loading.
		saveAlone("shared.dat", one);
		saveAlone("extra.dat", two);

		AudioCacheService svc = cache();
		svc.switchToFile("shared.dat");
		await(() -> got("LOADED", "shared.dat"));
		assertTrue(svc.getCacheItem(one).cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, svc.getCacheItem(one).state);

		// Loading another file merges its items into the current map, deletes that file and leaves
		// no map registered under its name.
		svc.requestLoad("extra.dat");
		await(() -> got("LOADED", "extra.dat") && !app.getFileStreamPath("extra.dat").exists());
		assertTrue(svc.hasItem(one) && svc.getCacheItem(two).cached);
		assertNull(AudioCacheService.getCacheMap("extra.dat"));

		svc.requestLoad("gone.dat");
		// A file that does not exist is remembered as not found in the AudioCacheService
		// preferences.
		await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.dat", false));
		svc.requestLoad("gone.dat");
		svc.requestLoad("extra.dat");
		// After that, neither request starts a service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadTaggedWithAnotherFileIsRecordedThereByTheUpdater() throws Exception {
		// A download queued while first.dat is current is held at the server; switching to
		// second.dat saves first.dat, and when the download finishes it is written to first.dat,
		// not into the map now in use.
		AudioCacheService svc = cache();
		svc.switchToFile("first.dat");
		String slow = base + "slow.mp3";
		svc.queueDownload(slow);
		svc.switchToFile("second.dat");
		await(() -> got("SAVED", "first.dat"));
		release.countDown();
		await(() -> got("DOWNLOADED", slow));

		assertFalse(svc.hasItem(slow));
		assertTrue(read("first.dat").contains(slow + "\tDOWNLOADED\t1\t"));
		assertTrue(shadowOf(svc).isForegroundStopped());
	}

	/** Saves one downloaded item to fileName from a service of its own, then forgets its map. */
	private void saveAlone(String fileName, String url) throws Exception {
		// Marks the item downloaded, saves it with SAVE_CACHE, then destroys this service and
		// unregisters its map so a later service must read the file.
		AudioCacheService svc = cache();
		svc.setItemState(url, CacheItem.CacheState.DOWNLOADED);
		svc.setDownloaded(url, true);
		svc.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", fileName), 0, 1);
		await(() -> got("SAVED", fileName));
		caches.remove(caches.size() - 1).destroy();
		AudioCacheService.registerCacheMap(fileName, null);
	}

	private AudioCacheService cache() {
		// Created but never started; kept in caches so tearDown destroys it.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		caches.add(controller);
		return controller.get();
	}

	private static Intent action(String name, String url) {
		return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra.FROM_URI", url);
	}

	private String read(String fileName) throws Exception {
		return new String(Files.readAllBytes(app.getFileStreamPath(fileName).toPath()), UTF_8);
	}

	/** Whether AudioCache.broadcast.name came for the key or file (null: any). */
	private boolean got(String name, String keyOrFile) {
		// Matches the key in FROM_URI for item broadcasts or the file name in FILENAME for save
		// and load broadcasts.
		for (Intent intent : received) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + name) && (keyOrFile == null
					|| keyOrFile.equals(intent.getStringExtra(P + "extra.FROM_URI"))
					|| keyOrFile.equals(intent.getStringExtra(P + "extra.FILENAME"))))
				return true;
		}
		return false;
	}

	private List<String> states(String key) {
		List<String> states = new ArrayList<>();
		for (Intent intent : received) {
			// STATUS_CHANGE names the item in extra.FILE and its new state in extra.STATUS; states
			// come back in arrival order.
			if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE")))
				states.add(intent.getStringExtra(P + "extra.STATUS"));
		}
		return states;
	}

	private void await(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Pumping on each pass is needed because started intents only reach their services
			// when pump hands them over.
			AppLauncher.pump();
			if (done.getAsBoolean())
				return;
			// Fails once ten seconds pass without the condition, polling every five milliseconds
			// until then.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
