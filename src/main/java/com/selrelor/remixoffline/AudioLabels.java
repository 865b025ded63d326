package com.selrelor.remixoffline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the source the audio plays from, for share texts such as "Listening to ...": the screen's
 * label from the manifest, or the app's when the screen has none.
 */
public final class AudioLabels {

	private AudioLabels() {
	}

	/** The string resource of the screen's label, else of the app's label; 0 when neither is a resource. */
	public static int getSourceType(Context context) {
		if (context instanceof Activity) {
			try {
				int labelRes = context.getPackageManager()
						.getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
				if (labelRes != 0) {
					return labelRes;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// not declared: the app's label names the source
			}
		}
		return context.getApplicationInfo().labelRes;
	}

	/** The text of a label from getSourceType; for 0 the app's label. */
	public static String getLabel(Context context, int sourceType) {
		if (sourceType != 0) {
			return context.getString(sourceType);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
