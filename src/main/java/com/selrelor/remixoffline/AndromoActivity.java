package com.selrelor.remixoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate inflates the screen's content through the setContentView()
 * hook before the subclass's onCreate body looks its views up, and sets up the action bar: the
 * up arrow shows when isParentReachable() finds a parent screen in this app, and leads back to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/** Inflates the screen's content, for example with setContentView(R.layout.audio_main). */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True when the screen colours the window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** False hides the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** True for a screen that shows one entry of a list screen. */
	protected abstract boolean isDetailActivity();

	/** True when the up arrow can lead to a parent screen (see ParentChecker). */
	protected abstract boolean isParentReachable();

	/** Class names of the parent screens, the nearest first. */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Colours taken from the toolbar: the swatch for the screen's own bars and the tint for text and
	 * icons on them, -1 for none. This app has no toolbar image to take a swatch from, so the base
	 * never calls it; the screens apply their theme colours themselves in onCreate.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int tintColor);

	/**
	 * Called when the ad network is ready after the screen was created, so the screen can load its
	 * ad then. The base shows no ad itself. The stand-in AdBanner is ready at once and its load in
	 * onCreate is the only one, so nothing calls this here.
	 */
	public void onDelayedAdLoad() {
	}

	public void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Finishes the screen's onCreateOptionsMenu(Menu) after it inflated its own menu. The base has
	 * no menu items of its own, so addBaseItems changes nothing.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = ParentChecker.findParent(this);
			if (parent != null) {
				Intent up = new Intent();
				up.setClassName(this, parent);
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(up);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Decides up navigation: a parent is reachable when one of the screens named by the activity's
	 * getParentClassNamesArray() is an activity of this app. The nearest such screen is the one up
	 * leads to.
	 */
	public static class ParentChecker {

		/**
		 * @param context the screen asking, an AndromoActivity
		 * @param navigationStyle the navigation style the screen uses ("material": an up arrow in the
		 *        action bar); the parent is looked up the same way for every style
		 */
		public boolean isParentReachable(Context context, String navigationStyle) {
			return findParent(context) != null;
		}

		/** The first of the screen's parent class names that this app declares, or null. */
		static String findParent(Context context) {
			if (!(context instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) context).getParentClassNamesArray();
			if (names == null) {
				return null;
			}
			PackageManager pm = context.getPackageManager();
			for (String name : names) {
				try {
					pm.getActivityInfo(new ComponentName(context, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app: try the next one up
				}
			}
			return null;
		}
	}
}
