/*
 * Checks with Robolectric how an AndromoActivity chooses where Up leads from the parent class
 * names it declares. Screen names a class the app has no activity for, then ParentScreen. The test
 * first builds a Screen before ParentScreen is registered with the package manager and expects no
 * Up arrow and no reaction to home. It then registers ParentScreen, builds a fresh Screen and
 * expects the Up arrow, an intent to ParentScreen with FLAG_ACTIVITY_CLEAR_TOP, and the screen
 * finishing.
 */
package com.selrelor.remixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/**
	 * Only becomes a reachable parent once the test adds it to the shadow package manager.
	 */
	public static class ParentScreen extends Activity {
	}

	/** A screen whose parents are a screen of no app and, above it, ParentScreen. */
	public static class Screen extends AndromoActivity {
		/**
		 * One static ParentChecker serves every Screen instance, and isParentReachable hands the
		 * decision to it.
		 */
		private static final AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

		@Override
		protected void setContentView() {
			setContentView(new FrameLayout(this));
		}

		@Override
		public String[] getParentClassNamesArray() {
			// The first name matches no activity, so Up can only land on ParentScreen, which comes
			// second.
			return new String[] { "com.selrelor.remixoffline.Missing", ParentScreen.class.getName() };
		}

		@Override
		protected boolean isParentReachable() {
			return helper.isParentReachable(this, "material");
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return "Screen";
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "Test";
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}

		@Override
		protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		}
	}

	/**
	 * Reads the DISPLAY_HOME_AS_UP bit from the action bar's display options, which shows whether
	 * the Up arrow is offered.
	 */
	private static boolean showsUp(Screen screen) {
		return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void upLeadsToTheNearestParentThisAppDeclares() {
		Screen alone = Robolectric.buildActivity(Screen.class).setup().get();
		assertFalse(showsUp(alone));
		// With no reachable parent, home is not handled: it returns false and starts nothing.
		assertFalse(alone.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertNull(shadowOf(alone).getNextStartedActivity());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(), ParentScreen.class));
		// A new Screen is built after the registration, so its setup sees ParentScreen as present.
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertTrue(showsUp(screen));
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(ParentScreen.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP makes the Up intent return to an existing ParentScreen in the task instead of
		// stacking a new one.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
