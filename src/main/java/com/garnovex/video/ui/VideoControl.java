/*
 * Formats a millisecond duration with string resources; e.g. 3725000 ms is 3725 s, which gives
 * hours 1, minutes 62 % 60 = 2 and seconds 5.
 */
package com.garnovex.video.ui;

import android.content.Context;

import com.garnovex.video.R;

public class VideoControl {
	/**
	 * A duration in milliseconds as minutes and seconds (details_ms), or with hours from one hour
	 * on (details_hms).
	 */
	public static String formatDuration(Context context, int ms) {
		int secs = ms / 1000;
		int hours = secs / 3600;
		int mins = secs / 60 % 60;
		if (hours > 0) {
			return context.getString(R.string.details_hms, hours, mins, secs % 60);
		}
		return context.getString(R.string.details_ms, mins, secs % 60);
	}
}
