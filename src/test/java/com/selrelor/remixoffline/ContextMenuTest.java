/*
 * Drives each launcher screen from launch through its row context menu and checks what each entry
 * leads to: track info for bundled tracks and live streams, sharing, and setting a sound. A
 * loopback HTTP server answers a live stream's status page; each test sets the reply text and
 * timing through page and answer, and requests counts the hits. Static helpers run the main
 * looper, open and pick menu entries, find the screen's showing dialog and recreate a screen
 * together with its managed dialogs. The permission helpers walk the write-settings and
 * storage-permission steps in the order the screen asks for them, and every test repeats its steps
 * for each intent AppLauncher.launcherIntents returns.
 */
package com.selrelor.remixoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screens' context menu, run from the app's start as a user would: a long press on a row opens
 * the menu the screen fills, and picking an entry goes back to the screen through the window.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {

	/**
	 * Comma-separated status fields followed by the song title; the tests expect 12 listeners, 40
	 * peak, 100 maximum, 9 unique and 128 kbps from it, with &amp; shown as & and the title's own
	 * comma kept.
	 */
	private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Tom &amp; Ann - Song, live</body></html>";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String stream;
	/**
	 * Body the handler sends; volatile because the server thread reads it while a test may replace
	 * it.
	 */
	private volatile String page = STATUS_PAGE;
	/**
	 * Counts requests that reach the status handler; tests reset it after load so only the menu's
	 * fetches count.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Latch the handler waits on before replying; a count of zero lets replies go at once, and a
	 * test swaps in a count of one to hold a fetch open across recreation.
	 */
	private volatile CountDownLatch answer = new CountDownLatch(0);

	@Before
	public void start() throws Exception {
		// Port 0 takes a free port on loopback, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only paths under /7.html reach this handler, so requests counts status page fetches
		// alone.
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			try {
				// Waits at most 5 s, so a held request still ends if nothing releases it.
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// answer now
			}
			// The length is sent up front from the encoded bytes, not from the character count.
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The stream address carries the server's chosen port, so the screen's status fetch comes
		// back to this server.
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		AppLauncher.host();
	}

	@After
	public void stop() {
		// Releases any held request first, so its handler thread is not left waiting when the
		// server stops.
		answer.countDown();
		server.stop(0);
		AppLauncher.shutDown();
	}

	/** Runs the main looper, its clock going with real time, until done (at most 5 s). */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms bound the wait to about 5 s; the sleep lets background threads work
		// while idleFor moves the main looper's clock by the same step, so delayed posts fire as
		// they would in real time.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	/** Long-presses a row; the context menu the window opens. */
	static AlertDialog longPress(Activity screen, int row) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// The row is a child index among laid-out views, not an adapter position, and
		// performLongClick must report that it was handled.
		assertTrue(recycler.getChildAt(row).performLongClick());
		// Runs the posted work so the menu is shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// Assumes the menu is the newest dialog of any kind.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static List<String> entries(AlertDialog menu) {
		List<String> entries = new ArrayList<>();
		// Items become text through String.valueOf, so entries holds the labels as the menu shows
		// them.
		ListAdapter adapter = menu.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			entries.add(String.valueOf(adapter.getItem(i)));
		return entries;
	}

	/** Picks an entry of a row's context menu; the main looper is left for the caller to run. */
	static void choose(Activity screen, int row, int entry) {
		AlertDialog menu = longPress(screen, row);
		// Entries are found by label, so the menu's order and any entries it leaves out do not
		// matter; an absent entry fails at the assertion.
		int index = entries(menu).indexOf(screen.getString(entry));
		assertTrue(index >= 0);
		// The click's work is not run here, so callers can check what shows before and after
		// idling.
		shadowOf(menu).clickOnItem(index);
	}

	/** The screen's dialog shown last, if it still shows. */
	static Dialog showing(Activity screen) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Newest first: only the latest dialog of this screen counts, so if that one was dismissed
		// the result is null even when an older one still shows.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (owner(dialogs.get(i)) == screen)
				return dialogs.get(i).isShowing() ? dialogs.get(i) : null;
		return null;
	}

	private static Context owner(Dialog dialog) {
		Context context = dialog.getContext();
		// A dialog's context wraps the activity; unwrapping stops at the first Activity, or at a
		// context that is not a wrapper, which then never equals a screen.
		while (!(context instanceof Activity) && context instanceof ContextWrapper)
			context = ((ContextWrapper) context).getBaseContext();
		return context;
	}

	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Null means the view is not VISIBLE; the id must exist in the dialog, since a missing
		// view is not checked.
		return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
	}

	/**
	 * Recreates the screen as a configuration change does. Robolectric's ShadowActivity keeps the
	 * screen's managed dialogs (showDialog, removeDialog) in place of the platform, so the platform's
	 * part is done here: the old screen's dialogs are dismissed and those that showed are shown again
	 * on the new one, which prepares them afresh from its restored state.
	 */
	static Activity recreate(ActivityController<Activity> controller) {
		// The shadow's private map from dialog id to dialog is read by reflection; it holds the
		// dialogs made through showDialog.
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
		List<Integer> shown = new ArrayList<>();
		for (Map.Entry<Integer, Dialog> dialog : dialogs.entrySet()) {
			// Which dialogs showed is noted before dismissing them, since dismiss clears
			// isShowing.
			if (dialog.getValue().isShowing())
				shown.add(dialog.getKey());
			dialog.getValue().dismiss();
		}
		// The controller saves state, builds a new activity and restores it into that activity.
		Activity screen = controller.recreate().get();
		for (int id : shown)
			screen.showDialog(id);
		return screen;
	}

	/**
	 * Hands the screen a playlist of one track (type word as in arrays.xml) as its manager does: the
	 * playlist file is loaded by the manager service, whose PLAYLIST_LOADED broadcast the screen takes.
	 */
	static void load(Activity screen, String title, String file, String type) throws Exception {
		// The simple class name picks the playlist key, the file name and the manager's action and
		// class; a screen named Audio559985 uses Audio559985_playlist.json and
		// Audio559985_PlaylistManager.
		String name = screen.getClass().getSimpleName();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
		builder.playlistKey = name + "/playlist_test";
		String[] titles = { title };
		// The same title is passed as both title and description, so the single row reads title |
		// title.
		new Playlist.PlaylistStore(builder.addTracks(new String[] { file }, titles, titles, new String[] { type }).build())
				.save(screen, name + "_playlist.json");
		// The manager class is found by name beside the screen's class, with _PlaylistManager
		// appended.
		screen.startService(new Intent("com.selrelor.remixoffline." + name + ".PlaylistManager.action.LOAD", null, screen,
				Class.forName(screen.getClass().getName() + "_PlaylistManager"))
				.putExtra("com.selrelor.remixoffline.PlaylistManager.extra.FILENAME", name + "_playlist.json"));
		AppLauncher.pump();
		// Waits until the screen lists exactly the loaded row, so none of the launch's own rows
		// remain.
		await(() -> AppLauncher.rows(screen).equals(Arrays.asList(title + " | " + title)));
		AppLauncher.pump();
	}

	@Test
	public void trackInfoShowsABundledTracksTitleDescriptionAndTags() throws Exception {
		for (Intent intent : AppLauncher.launcherIntents()) {
			Activity screen = AppLauncher.launch(intent).get();
			String name = screen.getClass().getSimpleName();
			// Row 1's bundled file differs by screen; metadata is registered for that asset's
			// exact descriptor, offset and length, so the artist is returned only for a read of
			// that range.
			String file = name.equals("Audio559984") ? "middle_tone.mp3" : "chime_e.mp3";
			try (AssetFileDescriptor asset = screen.getAssets().openFd(name + "/" + file)) {
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
						METADATA_KEY_ARTIST, "Tone Maker");
			}

			choose(screen, 1, R.string.audio_context_menu_track_info);
			// The progress dialog must show right after the pick, before the looper runs.
			assertTrue(showing(screen) instanceof ProgressDialog);
			// The info dialog takes its place once the read finishes.
			await(() -> !(showing(screen) instanceof ProgressDialog));
			Dialog info = showing(screen);
			// The row's text, split on " | ", gives the expected title and description.
			String[] row = AppLauncher.rows(screen).get(1).split(" \\| ");
			assertEquals(row[0], text(info, R.id.title_text));
			assertEquals(row[1], text(info, R.id.description_text));
			// Audio559984's listener has no place for tags; Audio559985's shows them.
			assertEquals(name.equals("Audio559984") ? null : "Tone Maker", text(info, R.id.artist_text));
			// A bundled track has no status block.
			assertNull(text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndListeners() throws Exception {
		for (Intent intent : AppLauncher.launcherIntents()) {
			Activity screen = AppLauncher.launch(intent).get();
			load(screen, "Radio", stream, "live");
			choose(screen, 0, R.string.audio_context_menu_track_info);
			await(() -> !(showing(screen) instanceof ProgressDialog));
			Dialog info = showing(screen);
			// Lines are joined with the system line separator; the title is followed by a blank
			// line and then the song from the status page.
			String cr = System.getProperty("line.separator");
			assertEquals("Radio" + cr + cr + "Tom & Ann - Song, live", text(info, R.id.title_text));
			// Each status field from STATUS_PAGE lands on its own line.
			assertEquals("Status: online" + cr + "Listeners: 12 (9 unique)" + cr + "Peak listeners: 40" + cr
					+ "Maximum listeners: 100" + cr + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void liveStreamWhosePageFailedIsNotAskedAgain() throws Exception {
		// A page without the comma fields cannot be read as a status.
		page = "<html><body>No stream here</body></html>";
		for (Intent intent : AppLauncher.launcherIntents()) {
			Activity screen = AppLauncher.launch(intent).get();
			load(screen, "Radio", stream, "live");
			// Reset after load so that only fetches made by the menu pick count.
			requests.set(0);
			choose(screen, 0, R.string.audio_context_menu_track_info);
			// The screen records the stream whose page failed in its lastBadHtml field, read here
			// by reflection.
			await(() -> stream.equals(ReflectionHelpers.getField(screen, "lastBadHtml")));
			// Either screen then shows the stream's own info in place of the progress dialog.
			await(() -> showing(screen) instanceof android.support.v7.app.AlertDialog);
			assertEquals("Radio", text(showing(screen), R.id.title_text));
			// Cleared so that the second pick's dialog is the one found.
			showing(screen).cancel();
			choose(screen, 0, R.string.audio_context_menu_track_info);
			await(() -> showing(screen) instanceof android.support.v7.app.AlertDialog);
			assertEquals("Radio", text(showing(screen), R.id.title_text));
			// One request in all: the second pick went by the recorded failure and did not fetch.
			assertEquals(1, requests.get());
		}
	}

	@Test
	public void trackInfoWithNoItemShowsTheErrorToast() throws Exception {
		// The screen is recreated just as a track whose file is missing is picked: the progress
		// dialog comes back, but its item was already given up.
		for (Intent intent : AppLauncher.launcherIntents()) {
			ActivityController<Activity> controller = AppLauncher.launch(intent);
			load(controller.get(), "Gone", "missing.mp3", "asset");
			choose(controller.get(), 0, R.string.audio_context_menu_track_info);
			Activity screen = recreate(controller);
			// The progress dialog is back from recreate's showDialog before the looper runs.
			assertTrue(showing(screen) instanceof ProgressDialog);
			shadowOf(Looper.getMainLooper()).idle();
			// The progress dialog (3) is removed (Robolectric's removeDialog forgets it without
			// dismissing it) and no info dialog (2) comes.
			assertNull(shadowOf(screen).getDialogById(3));
			assertNull(shadowOf(screen).getDialogById(2));
			// The two screens report the same failure with different messages.
			assertEquals(screen.getString(screen instanceof Audio559984 ? R.string.error_could_not_get_selected_item
					: R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void trackInfoRestoredBeforeThePlaylistComesShowsTheTracksOwnInfo() throws Exception {
		// A bundled track's info is still being read when the screen is recreated while its manager
		// loads the playlist: the restored progress dialog is prepared with no playlist yet.
		for (Intent intent : AppLauncher.launcherIntents()) {
			ActivityController<Activity> controller = AppLauncher.launch(intent);
			String title = AppLauncher.rows(controller.get()).get(1).split(" \\| ")[0];
			// Clears earlier toasts, so the null expected on Audio559985 means no toast came from
			// this pick.
			ShadowToast.reset();
			// With a paused executor, AsyncTask work waits until it is run, so the read stays
			// pending through recreation.
			ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
			choose(controller.get(), 1, R.string.audio_context_menu_track_info);
			// The manager's preferences are marked LOADING, so the recreated screen restores as if
			// the playlist were still on its way.
			controller.get().getSharedPreferences("com.selrelor.remixoffline." + controller.get().getClass().getSimpleName()
					+ ".PlaylistManager", 0).edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
			Activity screen = recreate(controller);
			shadowOf(Looper.getMainLooper()).idle();
			// The file can't be found without the playlist's folder: the track's own info shows, after
			// an error toast on Audio559984.
			assertEquals(screen instanceof Audio559984 ? screen.getString(R.string.error_could_not_get_selected_item) : null,
					ShadowToast.getTextOfLatestToast());
			assertEquals(title, text(showing(screen), R.id.title_text));
		}
	}

	@Test
	public void trackInfoDialogAndPendingFetchSurviveRecreation() throws Exception {
		for (Intent intent : AppLauncher.launcherIntents()) {
			ActivityController<Activity> controller = AppLauncher.launch(intent);
			load(controller.get(), "Radio", stream, "live");
			// Holds the status reply until it is released, so the fetch is still running when the
			// screen is recreated.
			answer = new CountDownLatch(1);
			requests.set(0);
			choose(controller.get(), 0, R.string.audio_context_menu_track_info);
			// Proves the fetch reached the server before recreation.
			await(() -> requests.get() == 1);
			Activity screen = recreate(controller);
			assertTrue(showing(screen) instanceof ProgressDialog);
			// Released only after the new screen shows the progress dialog, so the reply has to
			// reach the new screen.
			answer.countDown();
			await(() -> !(showing(screen) instanceof ProgressDialog));
			String shoutcast = text(showing(screen), R.id.shoutcast_text);
			assertTrue(shoutcast.startsWith("Status: online"));

			// A second recreation restores the finished dialog, which must show the same status
			// text and title.
			Activity again = recreate(controller);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shoutcast, text(showing(again), R.id.shoutcast_text));
			assertTrue(text(showing(again), R.id.title_text).startsWith("Radio"));
		}
	}

	@Test
	public void shareSendsListeningToTheItem() throws Exception {
		for (Intent intent : AppLauncher.launcherIntents()) {
			Activity screen = AppLauncher.launch(intent).get();
			choose(screen, 1, R.string.audio_context_menu_share);
			// The share intent is started as ACTION_SEND itself, not wrapped in a chooser.
			Intent share = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("text/plain", share.getType());
			assertEquals("Listening to " + AppLauncher.rows(screen).get(1).split(" \\| ")[0], share.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	private void allowWriteSettings(int mode) {
		// Write-settings access is given or withheld through the app op mode for this app's uid
		// and package.
		shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	/** Picks a sound entry; storage is mounted, writing settings not allowed, the storage permission not granted. */
	private ShadowActivity pickSound(Activity screen, int row, int entry) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_ERRORED withholds write-settings access, so the screen asks for it first.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With a rationale due, the screen explains the storage request in its own dialog before
		// the system prompt.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(screen, row, entry);
		// Runs the pick's work so the first confirm dialog shows.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen);
	}

	/** Answers the screen's confirm dialog showing this message. */
	private static void confirm(Activity screen, int message, int button) {
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) showing(screen);
		// The message text tells which confirm dialog is up, so the steps are checked in their
		// order.
		assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The settings screen the screen sent the user to, left with or without the grant. */
	private void returnFromSettings(ShadowActivity screen, boolean granted) {
		ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.selrelor.remixoffline"), settings.intent.getData());
		allowWriteSettings(granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		// The result code is always canceled, as the settings screen gives it; only the op mode
		// set just before tells whether access was granted.
		screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the system's permission prompt, whose result comes back as the platform returns it. */
	private void answerPrompt(Activity screen, boolean granted) {
		ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
		String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
		if (granted)
			shadowOf(app).grantPermissions(names[0]);
		Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(
				PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		// Delivered under the requestPermissions who-string, as the platform does, so the result
		// reaches the screen's permission callback and not its activity-result callback.
		shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void soundsGoThroughWriteSettingsAndStoragePermissionToSetRingtoneService() throws Exception {
		int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (Intent intent : AppLauncher.launcherIntents()) {
			Activity screen = AppLauncher.launch(intent).get();
			for (int i = 0; i < types.length; i++) {
				ShadowActivity shadow = pickSound(screen, 1, entries[i]);
				// Full path: write-settings confirm, settings screen with the grant, storage
				// confirm, prompt granted.
				confirm(screen, R.string.write_settings_permission_request, Dialog.BUTTON_POSITIVE);
				returnFromSettings(shadow, true);
				confirm(screen, R.string.file_save_permission_request, Dialog.BUTTON_POSITIVE);
				answerPrompt(screen, true);

				Intent set = shadowOf(app).peekNextStartedService();
				// Nothing is left open: no dialog and no pending activity result.
				assertTrue(showing(screen) == null && shadow.peekNextStartedActivityForResult() == null);
				// The last step starts SetRingtoneService with the chosen sound's type.
				assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
				assertEquals(types[i], set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
				// The current default is read before the service runs so the wait can see it
				// change.
				Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
				AppLauncher.pump();
				// Copied to an effectively final local for the lambda.
				int type = types[i];
				await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null
						&& !RingtoneManager.getActualDefaultRingtoneUri(app, type).equals(before));
			}
		}
	}

	@Test
	public void refusalAtEitherStepDropsTheRequest() throws Exception {
		for (Intent intent : AppLauncher.launcherIntents()) {
			Activity screen = AppLauncher.launch(intent).get();
			// 0: back from the settings screen without the grant; 1: the rationale declined; 2: the prompt refused
			for (int refusal = 0; refusal < 3; refusal++) {
				ShadowActivity shadow = pickSound(screen, 1, R.string.audio_context_menu_alarm_sound);
				confirm(screen, R.string.write_settings_permission_request, Dialog.BUTTON_POSITIVE);
				// Only refusal 0 comes back without the grant; the others go on to the storage
				// step.
				returnFromSettings(shadow, refusal > 0);
				if (refusal > 0)
					confirm(screen, R.string.file_save_permission_request, refusal == 1 ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_POSITIVE);
				if (refusal == 2)
					answerPrompt(screen, false);
				// Each refusal must leave no dialog, no pending result and no started service,
				// since the same screen runs the next round.
				assertNull(showing(screen));
				assertNull(shadow.peekNextStartedActivityForResult());
				assertNull(shadowOf(app).peekNextStartedService());
			}
		}
	}

	@Test
	public void liveStreamIsRefusedAsASound() throws Exception {
		for (Intent intent : AppLauncher.launcherIntents()) {
			Activity screen = AppLauncher.launch(intent).get();
			load(screen, "Radio", stream, "live");
			// Storage and permission are in place, so the refusal can come only from the track
			// being a live stream.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			choose(screen, 0, R.string.audio_context_menu_alarm_sound);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).peekNextStartedService());
		}
	}

	@Test
	public void withoutAPhoneNoRingtoneEntry() throws Exception {
		// With no phone the ringtone entry is left out while the other sound entries stay.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		for (Intent intent : AppLauncher.launcherIntents()) {
			Activity screen = AppLauncher.launch(intent).get();
			List<String> entries = entries(longPress(screen, 1));
			assertFalse(entries.contains(screen.getString(R.string.audio_context_menu_ringtone)));
			assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_notification_sound)));
		}
	}
}

