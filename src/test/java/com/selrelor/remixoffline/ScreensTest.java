/*
 * Launches the two screens through AppLauncher and uses them as a user would: row taps, player
 * buttons, seek bar drags, the shuffle and repeat indicators and the option sub-menus. It asserts
 * on views, toasts and the AudioService state. Helpers click or select and then pump the launcher,
 * or advance the paused main looper and pump, so the service and the views can catch up before
 * each assert. setUp hosts the launcher and reads its launcher intents, and tearDown shuts it
 * down. The last test shows the shuffle and repeat modes are stored and shared, since screens
 * opened later show them.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The two screens, started as the launcher starts them, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private List<Intent> screens;

	@Before
	public void setUp() {
		AppLauncher.host();
		screens = AppLauncher.launcherIntents();
	}

	@After
	public void tearDown() {
		AppLauncher.shutDown();
	}

	private static String text(Activity screen, int id) {
		// String.valueOf turns the CharSequence from getText into a String, so it can be compared
		// with equals.
		return String.valueOf(((TextView) screen.findViewById(id)).getText());
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		AppLauncher.pump();
	}

	private static void idleFor(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// Advances the main looper's clock so delayed posts run, then pumps the launcher.
		AppLauncher.pump();
	}

	@Test
	public void eachScreenOpensWithItsTitleAndOneRowPerBundledTrack() throws Exception {
		// The launcher intents are expected in a fixed order: tones first, chimes second.
		assertEquals(2, screens.size());
		Activity tones = AppLauncher.launch(screens.get(0)).get();
		assertEquals("Tone Samples", tones.getTitle());
		assertEquals(Arrays.asList("Low Tone | A low sine tone", "Middle Tone | A middle sine tone", "High Tone | A high sine tone"), AppLauncher.rows(tones));
		Activity chimes = AppLauncher.launch(screens.get(1)).get();
		assertEquals("Chime Samples", chimes.getTitle());
		assertEquals(Arrays.asList("Chime C | A chime in C", "Chime E | A chime in E", "Chime G | A chime in G"), AppLauncher.rows(chimes));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsDriveThePlayer() throws Exception {
		String[][] titles = { { "Low Tone", "Middle Tone", "High Tone" }, { "Chime C", "Chime E", "Chime G" } };
		for (int s = 0; s < screens.size(); s++) {
			Activity screen = AppLauncher.launch(screens.get(s)).get();
			AudioService service = AppLauncher.service(AudioService.class);
			((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
			AppLauncher.pump();
			// 2100 ms of looper time puts the position past 2 s, hence "0:02"; the bundled tracks
			// are expected to be 5 s long, shown as "0:05" and a seek bar maximum of 5000.
			idleFor(2100);
			assertTrue(service.isPlaying());
			assertEquals(titles[s][1], text(screen, R.id.track_title));
			assertEquals("0:05", text(screen, R.id.time_total));
			assertEquals("0:02", text(screen, R.id.time_current));
			assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
			SeekBar seekBar = screen.findViewById(R.id.seekbar);
			assertEquals(5000, seekBar.getMax());
			assertTrue(seekBar.getProgress() >= 2000);

			// Dragging the seek bar seeks.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
			// Zero idling runs the posted work without moving the clock.
			idleFor(0);
			assertEquals(4000, service.getPosition());
			assertEquals("0:04", text(screen, R.id.time_current));

			click(screen, R.id.pause);
			assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
			assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
			// The paused time blinks.
			boolean hidden = false, visible = false;
			// Six 250 ms steps span 1.5 s, enough to see the paused time both hidden and shown.
			for (int i = 0; i < 6; i++) {
				idleFor(250);
				hidden |= screen.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
				visible |= shown(screen, R.id.time_current);
			}
			assertTrue(hidden && visible);

			click(screen, R.id.next);
			idleFor(100);
			assertEquals(titles[s][2], text(screen, R.id.track_title));
			// Next moves the "(current)" mark to the third row.
			assertTrue(AppLauncher.rows(screen).get(2).endsWith("(current)"));
			click(screen, R.id.prev);
			idleFor(100);
			assertEquals(titles[s][1], text(screen, R.id.track_title));
			click(screen, R.id.stop);
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
			assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
		}
	}

	private static int shuffleTint(Activity screen) {
		// The shuffle state shows as the tint colour of the indicator's PorterDuffColorFilter.
		return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter()).getColor();
	}

	private static int repeatIcon(Activity screen) {
		// The repeat state shows as the resource id the indicator's drawable was created from.
		return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	private static void select(Activity screen, int menuItemId) throws Exception {
		// Clicks an item of the screen's options menu through the shadow activity.
		shadowOf(screen).clickMenuItem(menuItemId);
		AppLauncher.pump();
	}

	@Test
	public void shuffleAndRepeatCycleTheModesAndAScreenOpenedLaterShowsThem() throws Exception {
		Activity screen = AppLauncher.launch(screens.get(0)).get();
		// Tint of the shuffle-off state, kept to compare with later.
		int sequentialTint = shuffleTint(screen);
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		int shuffleOnTint = shuffleTint(screen);
		assertNotEquals(sequentialTint, shuffleOnTint);
		// Starting from repeat off, each tap moves on: repeat one, then repeat all, then off
		// again.
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(screen));
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

		// The options sub-menus set the same modes.
		select(screen, R.id.shuffle_mode_off);
		assertEquals(sequentialTint, shuffleTint(screen));
		select(screen, R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
		select(screen, R.id.shuffle_mode_on);
		assertEquals(shuffleOnTint, shuffleTint(screen));

		// The screens share the stored modes: each one opened now shows shuffle on and repeat one,
		// and its buttons go on from there.
		for (Intent intent : screens) {
			// The relaunched screens must show the modes set above, and their option items must be
			// checked to match.
			screen = AppLauncher.launch(intent).get();
			assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
			assertEquals(shuffleOnTint, shuffleTint(screen));
			Menu menu = shadowOf(screen).getOptionsMenu();
			assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		}
		// The last screen opened acts on the shared modes: shuffle on goes off, and repeat one
		// moves on to repeat all.
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
	}
}
