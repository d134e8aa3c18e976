/*
 * Turns a screen index into a display name by way of the class-name string array and a string
 * resource named after each class.
 */
package com.velsafen.ajmal.adan;

import android.content.Context;
import android.content.res.Resources;

/** Names the app's screens by their index in the screen list. */
final class ActivityNames {
	private ActivityNames()
	{
	}

	/** The screen's title, its class name when it has no title, or "" for an unknown index. */
	static String getActivityName(Context context, int index)
	{
		Resources res = context.getResources();
		String[] classNames = res.getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		// getIdentifier returns 0 when no resource named after the class plus "_activity_title"
		// exists, and the bare class name is then returned.
		int titleId = res.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
		return titleId != 0 ? res.getString(titleId) : classNames[index];
	}
}
