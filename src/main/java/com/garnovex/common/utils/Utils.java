/*
 * Gathers device and app facts for callers: platform version, screen size and density, SIM
 * subscriber id, app version name, external storage state, and a file name taken from a URL. The
 * readers that can fail return an empty string instead of throwing.
 */
package com.garnovex.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class Utils {
	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * OPhone builds run the OMS platform, which names itself in the build's display id.
	 */
	public static boolean isOPhone() {
		// Upper-casing makes the match case-insensitive, and a null display counts as no match.
		String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toUpperCase();
		return display.contains("OMS") || display.contains("OPHONE");
	}

	/**
	 * bPortrait: the width as in portrait orientation (the shorter side); otherwise the width of
	 * the current orientation.
	 */
	public static int getScreenWidth(Context ctx, boolean bPortrait) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// E.g. an 800x480 landscape screen gives 480 with bPortrait and 800 without;
		// getScreenHeight mirrors this using max.
		return bPortrait ? Math.min(dm.widthPixels, dm.heightPixels) : dm.widthPixels;
	}

	public static int getScreenHeight(Context ctx, boolean bPortrait) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return bPortrait ? Math.max(dm.widthPixels, dm.heightPixels) : dm.heightPixels;
	}

	public static float getScreenDensity(Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	/**
	 * The SIM's subscriber id, or "" when it can't be read.
	 */
	public static String getIMSI(Context ctx) {
		try {
			// The broad catch covers a missing permission and a missing telephony service alike.
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppVersionName(Context ctx) {
		try {
			// An unknown package gives "", but a package with no versionName gives null.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The last path segment of the url, without query or fragment, decoded.
	 */
	public static String getFilenameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		String s = url;
		for (char c : new char[] {'?', '#'}) {
			int idx = s.indexOf(c);
			if (idx >= 0) {
				s = s.substring(0, idx);
			}
		}
		return Uri.decode(s.substring(s.lastIndexOf('/') + 1));
	}

	/**
	 * options: ThumbnailUtils' options, 2 (OPTIONS_RECYCLE_INPUT) recycles the source.
	 */
	public static Bitmap extractThumbnail(Bitmap source, int width, int height, int options) {
		return ThumbnailUtils.extractThumbnail(source, width, height, options);
	}

	public static String setUrlParam(String url, String name, String value) {
		return StrUtil.setUrlParam(url, name, value);
	}
}
