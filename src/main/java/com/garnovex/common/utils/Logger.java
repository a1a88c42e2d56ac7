/*
 * Turns any object into a log line under a tag that is fixed once, at construction.
 */
package com.garnovex.common.utils;

import android.util.Log;

/**
 * Logs through android.util.Log under the simple name of the class that created it. Any object
 * may be logged; a Throwable is logged with its stack trace.
 */
public class Logger {
	private final String m_strTag;

	public Logger() {
		// Frame 0 is this constructor and frame 1 is the code that called new Logger(), e.g.
		// TaskEngine's static initializer, so the tag becomes "TaskEngine"; a nested class keeps
		// its "Outer$Inner" form.
		String cls = new Throwable().getStackTrace()[1].getClassName();
		m_strTag = cls.substring(cls.lastIndexOf('.') + 1);
	}

	public void v(Object msg) {
		Log.v(m_strTag, text(msg), error(msg));
	}

	public void d(Object msg) {
		Log.d(m_strTag, text(msg), error(msg));
	}

	public void i(Object msg) {
		Log.i(m_strTag, text(msg), error(msg));
	}

	public void w(Object msg) {
		Log.w(m_strTag, text(msg), error(msg));
	}

	public void e(Object msg) {
		Log.e(m_strTag, text(msg), error(msg));
	}

	private static String text(Object msg) {
		return String.valueOf(msg);
	}

	private static Throwable error(Object msg) {
		return msg instanceof Throwable ? (Throwable) msg : null;
	}
}
