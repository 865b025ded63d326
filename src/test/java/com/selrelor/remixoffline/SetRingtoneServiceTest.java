/*
 * Checks that the ringtone service, given an audio item, a folder name and a ringtone type, copies
 * the track into a new media entry, flags that entry for the type and makes it the system default,
 * or else broadcasts an error and changes nothing. The run helper drives the service in step: it
 * creates and starts it, drains its worker looper and then the main looper so the local broadcast
 * arrives, and destroys it. The receiver that listen registers collects broadcasts into received.
 * run clears that list and expects exactly one intent in it, and assertDefaultIsCopy reads the new
 * default back through the content resolver.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's FakeMediaProvider stands in for the device's media provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver that listen registers; run clears it before each start, so it holds
	 * only the broadcasts from that start.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void listen() {
		// Registered as the screens do.
		IntentFilter filter = new IntentFilter("com.selrelor.remixoffline.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.selrelor.remixoffline.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Both actions share one receiver, so a success and an error would each count toward the
		// single broadcast that run expects.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Starts the service as the screens do and returns the one broadcast it sent. */
	private Intent run(AudioItem item, String folder, int type) {
		// One test calls run several times in a row, so broadcasts from an earlier run must not
		// count toward the size check below.
		received.clear();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.selrelor.remixoffline.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.selrelor.remixoffline.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.selrelor.remixoffline.SetRingtoneService.RINGTONE_TYPE", type);
		// create() runs onCreate, and startCommand(0, 1) then delivers the intent with no flags
		// and start id 1.
		ServiceController<SetRingtoneService> controller = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The service queues its work on its own looper, which is read by reflection from its
		// mServiceLooper field; idling that looper runs the start request to completion before
		// anything is checked.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		// LocalBroadcastManager delivers through a handler on the main looper, so the broadcast
		// reaches received only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
		// Exactly one broadcast is expected: a result, success or error, but never both and never
		// none.
		assertEquals(1, received.size());
		return received.get(0);
	}

	/** Checks the default for the type is a new media entry flagged for it, whose file holds the track. */
	private void assertDefaultIsCopy(int type, String flag, long length) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		// Column 0 of the projection is the file path and column 1 is the flag for this type,
		// which is how getString(0) and getInt(1) below read them.
		try (Cursor c = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null)) {
			assertTrue(c.moveToFirst());
			File file = new File(c.getString(0));
			assertTrue(file.getPath(), file.isFile());
			// The length must equal the source track's, so the entry points to a full copy of the
			// track.
			assertEquals(length, file.length());
			assertEquals(1, c.getInt(1));
		}
	}

	@Test
	public void bundledTrackBecomesEachSound_missingAssetSetsNothing() {
		// The missing asset runs first, while the media store is still empty, so the checks that
		// follow can prove a failed copy leaves no default and no row behind.
		Intent error = run(new AudioItem("Gone", "", "missing.mp3", AudioItem.StreamType.ASSET), "Audio559984", RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.BROADCAST_ERROR, error.getAction());
		assertNotNull(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}

		// The bundled low_tone.mp3 is expected to copy to exactly 20473 bytes for each type.
		AudioItem tone = new AudioItem("Low Tone", "", "low_tone.mp3", AudioItem.StreamType.ASSET);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		// types and flags are paired by index, so ringtone, notification and alarm each get their
		// own run and have their matching column checked.
		for (int i = 0; i < types.length; i++) {
			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, run(tone, "Audio559984", types[i]).getAction());
			assertDefaultIsCopy(types[i], flags[i], 20473);
		}
	}

	@Test
	public void remoteTrackIsDownloaded() throws Exception {
		// 3000 zero bytes; the test compares only their count, not their content.
		final byte[] body = new byte[3000];
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The root context answers every path, /song.mp3 included, with status 200 and the body.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
			// A remote track is passed with no folder name.
			Intent set = run(new AudioItem("Song", "", url, AudioItem.StreamType.REMOTE), null, RingtoneManager.TYPE_ALARM);
			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set.getAction());
			assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, body.length);
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop(0);
		}
	}
}
