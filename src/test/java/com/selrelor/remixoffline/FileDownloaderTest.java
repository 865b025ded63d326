/*
 * Runs the FileDownloader service through a Robolectric ServiceController against a loopback HTTP
 * server and checks what it broadcasts and writes. The server sends a 3000-byte track, a slow copy
 * that pauses after 1000 bytes until released, an HTML page, and 404 for any other path, and it
 * records each request's Accept header. Every local broadcast of the downloader's actions is kept
 * in broadcasts, and awaitBroadcasts runs the main looper to deliver them. The tests check
 * broadcast order and extras, the file on disk, errors, cancellation of a running download and the
 * overwrite rule.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	/**
	 * An extra each request carries; the tests expect it back on every broadcast.
	 */
	private static final String PASSED_EXTRA = "com.selrelor.remixoffline.extra.AUDIO_CACHE_FILENAME";
	/**
	 * Filled with i as a byte in setUp, wrapping every 256, so a shifted or cut copy fails the
	 * array compare.
	 */
	private static final byte[] TRACK = new byte[3000];

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the receiver and the server threads add entries while the test reads
	 * them.
	 */
	private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
	private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Fires once the slow track's first 1000 bytes are flushed; slowRelease lets the rest go.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<FileDownloader> controller;
	private File dir;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < TRACK.length; i++)
			TRACK[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool, so a handler blocked on slowRelease does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			if (path.equals("/page.html")) {
				exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				// 4 is the byte length of <p/>.
				exchange.sendResponseHeaders(200, 4);
				exchange.getResponseBody().write("<p/>".getBytes());
			} else if (path.equals("/track.mp3") || path.equals("/slow.mp3")) {
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, TRACK.length);
				OutputStream out = exchange.getResponseBody();
				if (path.equals("/slow.mp3")) {
					out.write(TRACK, 0, 1000);
					// Flushed so the client has data and the download is running before
					// slowStarted fires.
					out.flush();
					slowStarted.countDown();
					try {
						// At most 10 s, then the rest is sent anyway.
						slowRelease.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					out.write(TRACK, 1000, TRACK.length - 1000);
				} else {
					out.write(TRACK);
				}
			} else {
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED })
			filter.addAction(action);
		// The filter category also lets broadcasts that carry CATEGORY_DEFAULT match; broadcasts
		// with no categories match regardless.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		dir = context.getFilesDir();
		// One created service per test; each startCommand below passes a rising start id.
		controller = Robolectric.buildService(FileDownloader.class).create();
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent request(String path, File to) {
		Intent intent = new Intent(context, FileDownloader.class);
		// A null path leaves out the source, which the downloader reports as invalid parameters.
		if (path != null)
			intent.putExtra(FileDownloader.EXTRA_FROM_URI, url(path));
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
		intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
		intent.putExtra(PASSED_EXTRA, "cache.dat");
		return intent;
	}

	/** Delivers local broadcasts until count of the action have arrived (bounded). */
	private void awaitBroadcasts(String action, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Loops until count broadcasts of the action have arrived or 10 s pass; a timeout does not
		// fail here, and the later assertions do.
		while (actions().stream().filter(action::equals).count() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more run delivers any broadcast posted after the last check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> actions() {
		List<String> list = new ArrayList<>();
		// Iterating a synchronized list needs its lock held.
		synchronized (broadcasts) {
			for (Intent i : broadcasts)
				list.add(i.getAction());
		}
		return list;
	}

	@Test
	public void downloadsTheFileAndBroadcastsItsProgressWithTheRequestExtras() throws Exception {
		File to = new File(dir, "track.mp3");
		controller.withIntent(request("/track.mp3", to)).startCommand(0, 1);
		awaitBroadcasts(FileDownloader.BROADCAST_DOWNLOADED, 1);

		// Exactly one progress broadcast comes for 3000 bytes, between the start and done ones.
		assertEquals(java.util.Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED), actions());
		for (Intent b : broadcasts) {
			assertEquals(url("/track.mp3"), b.getStringExtra(FileDownloader.EXTRA_FROM_URI));
			assertEquals("cache.dat", b.getStringExtra(PASSED_EXTRA));
		}
		// The done broadcast carries the destination as an absolute path.
		assertEquals(to.getAbsolutePath(), broadcasts.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertEquals(TRACK.length, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertEquals("audio/*", acceptHeaders.get(0));
		assertArrayEquals(TRACK, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void missingUriNotFoundAndUnacceptableTypeBroadcastErrors() throws Exception {
		File to = new File(dir, "bad.mp3");
		controller.withIntent(request(null, to)).startCommand(0, 1);
		awaitBroadcasts(FileDownloader.BROADCAST_ERROR, 1);
		// The first error is the missing source.
		assertEquals(context.getString(R.string.error_invalid_parameters), broadcasts.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

		controller.withIntent(request("/missing.mp3", to)).startCommand(0, 2);
		awaitBroadcasts(FileDownloader.BROADCAST_ERROR, 2);
		controller.withIntent(request("/page.html", to)).startCommand(0, 3);
		awaitBroadcasts(FileDownloader.BROADCAST_ERROR, 3);

		assertFalse(actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
		// No file is left after any of the three failures.
		assertFalse(to.exists());
	}

	@Test
	public void cancelForTheRunningUriBroadcastsCancelledAndNoDownloaded() throws Exception {
		File to = new File(dir, "slow.mp3");
		controller.withIntent(request("/slow.mp3", to)).startCommand(0, 1);
		// Waits until 1000 bytes are out, so the cancel meets a running download.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class);
		cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3"));
		controller.withIntent(cancel).startCommand(0, 2);
		// Cancelling the running source stops the service.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// The system destroys a service that stopped itself.
		controller.destroy();
		// Released after destroy, so the worker's read resumes only once the service is gone.
		slowRelease.countDown();
		// Two cancelled broadcasts are expected for this one download.
		awaitBroadcasts(FileDownloader.BROADCAST_CANCELLED, 2);

		assertFalse(actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
		assertFalse(to.exists());
	}

	@Test
	public void cancelWithNoExtrasStopsTheRunningDownloadAndNoCancelRunsAsADownload() throws Exception {
		// A cancel while nothing runs matches nothing, and the worker does not take it for a request.
		Intent idle = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class);
		idle.putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3"));
		// Start id 1 cancels while nothing runs.
		controller.withIntent(idle).startCommand(0, 1);
		File to = new File(dir, "slow.mp3");
		controller.withIntent(request("/slow.mp3", to)).startCommand(0, 2);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

		// A cancel with no source stops whatever runs.
		controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class)).startCommand(0, 3);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		slowRelease.countDown();
		awaitBroadcasts(FileDownloader.BROADCAST_CANCELLED, 2);

		// The idle cancel must not be handled as a request, which would report missing parameters.
		assertFalse(actions().contains(FileDownloader.BROADCAST_ERROR));
		assertFalse(actions().contains(FileDownloader.BROADCAST_DOWNLOADED));
	}

	@Test
	public void withoutOverwriteAnExistingFileIsKept() throws Exception {
		File to = new File(dir, "kept.mp3");
		Files.write(to.toPath(), "old".getBytes());
		Intent intent = request("/track.mp3", to);
		intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
		controller.withIntent(intent).startCommand(0, 1);
		awaitBroadcasts(FileDownloader.BROADCAST_DOWNLOADED, 1);

		assertEquals("old", new String(Files.readAllBytes(to.toPath())));
		// No Accept header was recorded, so no request reached the server, yet the done broadcast
		// still comes.
		assertTrue(acceptHeaders.isEmpty());
	}
}
