/*
 * Unit checks for three screen helpers: the time formatter's text for millisecond counts, the
 * theme utility's resolution of toolbar theme attributes and colours on a launched test screen,
 * and the blink timer's ticking on the paused main looper.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

	@Test
	public void timesShowMinutesAndSecondsAndHoursFromOneHourOn() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms gives 65 whole seconds, so "1:05": partial seconds are dropped, not rounded.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		// 3723000 ms is 1 h 2 min 3 s; from one hour on an hours field is added and the minutes
		// are padded to two digits.
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}

	@Test
	public void controlsTakeTheToolbarThemesTextColours() {
		Context screen = Robolectric.buildActivity(AndromoActivityTest.Screen.class).setup().get();
		int themeId = ThemeUtil.resolveThemeAttr(screen, R.attr.toolbar_theme);
		// The test screen's toolbar_theme attribute points at the AppCompat dark action bar
		// overlay.
		assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, themeId);
		assertEquals(0, ThemeUtil.resolveThemeAttr(screen, R.attr.parentViewId));

		Resources.Theme toolbar = ThemeUtil.resolveThemeStyle(screen, themeId);
		// On that dark overlay the active colour is opaque white.
		assertEquals(0xFFFFFFFF, ThemeUtil.toActiveColor(toolbar));
		// the secondary text of the dark toolbar is white at 0xB3 alpha
		assertEquals(0xB3123456, ThemeUtil.toInactiveColor(toolbar, 0xFF123456));
	}

	@Test
	public void blinkTimerTicksEveryHalfSecondOnceHoweverOftenStarted() {
		final int[] ticks = { 0 };
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				ticks[0]++;
			}
		});
		// Starting twice must not schedule a second chain of ticks: 1000 ms at one tick per half
		// second gives 2, not 4.
		timer.start();
		timer.start();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(2, ticks[0]);
		// After stop no more ticks arrive, even when another second passes on the looper.
		timer.stop();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(2, ticks[0]);
	}
}
