/*
 * Stand-in for the ad network, which this build cannot use. It shows no ad: load() keeps the ad
 * area of a screen empty and hidden, refresh() has nothing to reload.
 */
package com.selrelor.remixoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdBanner {

	private AdBanner() {
	}

	/** Fills the screen's ad area (contentAdLayout): here, leaves it empty and hides it. */
	public static void load(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Reloads the ads shown: there are none. */
	public static void refresh() {
	}
}
