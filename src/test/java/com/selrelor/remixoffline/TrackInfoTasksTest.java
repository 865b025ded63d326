/*
 * Checks the three background tasks that report track information: LiveStreamTask reads and parses
 * a stream status page, and AssetInfoTask and RemoteTrackInfoTask read a track's tags through
 * Robolectric's metadata retriever shadow. Each test executes a task and then calls finish, which
 * polls the task's status while idling the main looper, so the result reaches the listener. That
 * listener is either a TaskListener or a Screen reached through
 * Audio559983.LiveStreamInfoCallback, or else a DetailsCallback. A local HTTP server serves the
 * shared volatile page, and when a test sets both latches its handler stalls mid-request so the
 * task can be cancelled while its fetch is still in progress.
 */
package com.selrelor.remixoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info tasks run as the screens run them: executed on the main thread, reporting to a
 * listener of either form (Audio559984's RemoteTrackTaskListener; the TrackLoadListener /
 * InfoCallback of the screens' callback classes, here Audio559983.LiveStreamInfoCallback).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/**
	 * The fields are current listeners, online flag, peak, max, unique listeners and bitrate,
	 * followed by the title. assertStatus expects 12, 1, 40, 100, 9 and 128, and then the whole
	 * rest of the text after the sixth comma, "Tom & Ann - Song, live", with its entity decoded
	 * and its own comma kept.
	 */
	private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Tom &amp; Ann - Song, live</body></html>";

	private HttpServer server;
	private String base;
	/**
	 * Written by the test thread and read by the server's handler thread, which is why it is
	 * volatile.
	 */
	private volatile String page = STATUS_PAGE;
	/**
	 * Both stay null except in the cancel test. The handler checks requested alone and then uses
	 * answer, so both must be set together.
	 */
	private volatile CountDownLatch requested, answer;

	/** What Audio559984's nested listeners get. */
	static class TaskListener implements RemoteTrackTaskListener {
		String url;
		Object result;

		@Override
		public void onTrackInfoAvailable(String trackUrl, TrackInfo info) {
			url = trackUrl;
			result = info;
		}

		@Override
		public void onTrackInfoAvailable(String trackUrl, TrackReason reason) {
			url = trackUrl;
			result = reason;
		}

		@Override
		public void onError(Throwable t) {
			result = t;
		}
	}

	static class DetailsCallback implements InfoCallback {
		/**
		 * Marks that a call happened, which tells a delivery of null details apart from no
		 * delivery at all.
		 */
		boolean called;
		TrackDetails details;

		@Override
		public void onInfoReceived(TrackDetails details) {
			called = true;
			this.details = details;
		}
	}

	/**
	 * Keeps the TrackInfo the screen would show instead of opening a dialog. Tests also read the
	 * lastBadHtml field it inherits.
	 */
	static class Screen extends Audio559983 {
		TrackInfo shown;

		@Override
		void showTrackInfoDialog(AudioItem item, TrackInfo trackInfo) {
			shown = trackInfo;
		}
	}

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only this path is served; any other path gets the server's 404 reply. The tests pass
		// stream URLs with other paths on the same host, and the live-stream tasks still get this
		// page.
		server.createContext("/7.html", exchange -> {
			try {
				if (requested != null) {
					requested.countDown();
					// Tells the test the request has arrived, then holds the reply for up to 5
					// seconds until the test releases it, which leaves a window for cancelling the
					// task.
					answer.await(5, TimeUnit.SECONDS);
				}
				byte[] body = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} catch (InterruptedException e) {
				// If the wait is interrupted, the exchange is closed without any reply.
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 seconds in all. The main looper is idled on each
	 * pass because an AsyncTask reaches FINISHED only after its result, or its cancellation, is
	 * handled on the main thread.
	 */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	private static AudioItem live(String url) {
		// Marks the item as a live stream, which the screen's callback is built around.
		return new AudioItem("Radio", "Live", url, AudioItem.StreamType.LIVE_STREAM);
	}

	private static void assertStatus(TrackInfo info) {
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Tom & Ann - Song, live", info.getSongTitle());
	}

	@Test
	public void liveStreamTaskGivesStatusPageToBothListenerForms() throws Exception {
		String url = base + "/;stream.mp3";
		Screen screen = new Screen();
		// The same URL goes first through the screen's callback form and then through a
		// TaskListener, so both forms are checked against one page.
		LiveStreamTask task = new LiveStreamTask(new Audio559983.LiveStreamInfoCallback(screen, live(url)));
		task.execute(new String[]{ url });
		finish(task);
		assertStatus(screen.shown);

		TaskListener listener = new TaskListener();
		task = new LiveStreamTask(listener);
		task.execute(new String[]{ url });
		finish(task);
		assertEquals(url, listener.url);
		assertStatus((TrackInfo) listener.result);
	}

	@Test
	public void unreadableOrUnparsableStatusPageIsAFailureTheScreenRemembers() throws Exception {
		// Page text with no comma-separated fields, which makes the first URL the unparsable case.
		page = "<html><body>No stream here</body></html>";
		String parseUrl = base + "/";
		// The system picks a free port, which is closed at once, so a connection to it is refused;
		// that is the unreachable case.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String downUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();

		String[] urls = { parseUrl, downUrl };
		// Paired with urls by index: parse failure gives UNPARSABLE and connection failure gives
		// UNREACHABLE.
		RemoteTrackTaskListener.TrackReason[] reasons = { RemoteTrackTaskListener.TrackReason.UNPARSABLE, RemoteTrackTaskListener.TrackReason.UNREACHABLE };
		for (int i = 0; i < urls.length; i++) {
			Screen screen = new Screen();
			LiveStreamTask task = new LiveStreamTask(new Audio559983.LiveStreamInfoCallback(screen, live(urls[i])));
			task.execute(new String[]{ urls[i] });
			finish(task);
			// For both kinds of failure the screen is given the one shared empty TrackInfo,
			// compared by identity, and records the failing URL in lastBadHtml.
			assertSame(TrackInfo.empty(), screen.shown);
			assertEquals(urls[i], screen.lastBadHtml);

			TaskListener listener = new TaskListener();
			task = new LiveStreamTask(listener);
			task.execute(new String[]{ urls[i] });
			finish(task);
			assertEquals(urls[i], listener.url);
			assertSame(reasons[i], listener.result);
		}
	}

	/**
	 * The file holds 64 zero bytes and is opened read-only as a descriptor over the whole file.
	 * Any tags it has come only from what tag registers with the shadow.
	 */
	private static AssetFileDescriptor descriptor(String name) throws Exception {
		File file = File.createTempFile(name, ".mp3");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}

	/**
	 * The shadow returns these values to any retriever whose data source equals the source given
	 * here.
	 */
	private static void tag(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
	}

	private static void assertDetails(DetailsCallback callback, String artist, String album, String year) {
		assertTrue(callback.called);
		assertEquals(artist, callback.details.artist);
		assertEquals(album, callback.details.album);
		assertEquals(year, callback.details.year);
	}

	@Test
	public void infoTasksReadTrackTagsAndGiveEmptyDetailsForUntaggedTracks() throws Exception {
		// A descriptor as getAssets().openFd gives one for a bundled track, with the tags a device would read.
		AssetFileDescriptor tagged = descriptor("tagged");
		// The source is keyed by descriptor, offset and length, so the task must set exactly these
		// three on its retriever for the tags to apply.
		tag(DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength()));
		DetailsCallback callback = new DetailsCallback();
		AssetInfoTask assetTask = new AssetInfoTask(callback);
		assetTask.execute(new AssetFileDescriptor[]{ tagged });
		finish(assetTask);
		assertDetails(callback, "Artist", "Album", "1999");

		callback = new DetailsCallback();
		assetTask = new AssetInfoTask(callback);
		assetTask.execute(new AssetFileDescriptor[]{ descriptor("untagged") });
		finish(assetTask);
		// A track with no tags yields empty strings, not nulls.
		assertDetails(callback, "", "", "");

		String url = base + "/track.mp3";
		// A remote source is keyed by URL and an empty header map, and the task's call must match
		// both.
		tag(DataSource.toDataSource(url, new HashMap<String, String>()));
		callback = new DetailsCallback();
		RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
		remoteTask.execute(new String[]{ url });
		finish(remoteTask);
		assertDetails(callback, "Artist", "Album", "1999");

		// Audio559984's listener has no place for tags: a readable track is no stream info.
		TaskListener listener = new TaskListener();
		remoteTask = new RemoteTrackInfoTask(listener);
		remoteTask.execute(new String[]{ url });
		finish(remoteTask);
		assertEquals(url, listener.url);
		// A listener of this form receives the shared empty TrackInfo, the same instance, with the
		// URL.
		assertSame(TrackInfo.empty(), listener.result);
	}

	@Test
	public void unreadableTrackGivesNullDetailsOrTheError() throws Exception {
		String url = base + "/broken.mp3";
		IllegalArgumentException error = new IllegalArgumentException("unreadable");
		// The shadow throws this exact exception when a retriever is given the matching source.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), error);

		DetailsCallback callback = new DetailsCallback();
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
		task.execute(new String[]{ url });
		finish(task);
		assertTrue(callback.called);
		// The callback form is still called, but with null details in place of the error.
		assertNull(callback.details);

		TaskListener listener = new TaskListener();
		task = new RemoteTrackInfoTask(listener);
		task.execute(new String[]{ url });
		finish(task);
		// The listener form receives the very exception thrown, passed through onError.
		assertSame(error, listener.result);
	}

	@Test
	public void cancelledTaskDeliversNothing() throws Exception {
		// JUnit builds a new test instance for each test, so these latches affect only this test's
		// request.
		requested = new CountDownLatch(1);
		answer = new CountDownLatch(1);
		String url = base + "/";
		Screen screen = new Screen();
		LiveStreamTask task = new LiveStreamTask(new Audio559983.LiveStreamInfoCallback(screen, live(url)));
		task.execute(new String[]{ url });
		// Waits until the request is held at the server, so the task is cancelled during its
		// fetch.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		task.cancel(true);
		// Releases the server so it can answer; finish then waits for the cancelled task to reach
		// FINISHED.
		answer.countDown();
		finish(task);
		// Neither a shown result nor a failure URL was recorded, so cancellation stopped every
		// delivery to the screen.
		assertNull(screen.shown);
		assertNull(screen.lastBadHtml);
	}
}
