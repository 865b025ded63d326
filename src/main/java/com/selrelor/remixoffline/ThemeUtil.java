package com.selrelor.remixoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the music controls, taken from the toolbar theme that the app theme names in its
 * toolbar_theme attribute. The controls sit on the toolbar's colour, so they use its text colours.
 */
public final class ThemeUtil {

	private ThemeUtil() {
	}

	/** The resource a theme attribute refers to, such as the style named by toolbar_theme; 0 when the theme does not set it. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The context's theme with the style themeId laid over it, as a view styled with that theme overlay sees it. */
	public static Resources.Theme resolveThemeStyle(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeId, true);
		return theme;
	}

	/** The colour of active controls: the theme's primary text colour. */
	public static int toActiveColor(Resources.Theme theme) {
		return color(theme, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * The colour of inactive controls: activeColor faded to the alpha of the theme's secondary text
	 * colour. activeColor as it is when the theme has no secondary text colour.
	 */
	public static int toInactiveColor(Resources.Theme theme, int activeColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			if (!a.hasValue(0)) {
				return activeColor;
			}
			return (Color.alpha(a.getColor(0, activeColor)) << 24) | (activeColor & 0x00FFFFFF);
		} finally {
			a.recycle();
		}
	}

	/** The colour a theme attribute such as colorPrimary holds in the context's theme; 0 when unset. */
	public static int resolveColor(Context context, int attr) {
		return color(context.getTheme(), attr, 0);
	}

	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
