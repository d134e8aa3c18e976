package com.velsafen.ajmal.adan;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the ad service, which is not part of this app and is not rebuilt here. It puts a
 * plain banner that says "Ad" into the screen's ad area, so the screen's layout and calls run.
 */
public final class AdManager {
	private AdManager()
	{
	}

	public static void show(Activity activity, LinearLayout adLayout)
	{
		if (activity == null || adLayout == null || adLayout.getChildCount() > 0) {
			return;
		}
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(0xFFFFF59D);
		banner.setMinHeight((int)(50 * activity.getResources().getDisplayMetrics().density));
		adLayout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/** The stand-in has no ads to reload. */
	public static void refresh()
	{
	}
}
