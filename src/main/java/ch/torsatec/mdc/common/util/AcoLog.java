package ch.torsatec.mdc.common.util;

import android.util.Log;

public final class AcoLog {
	private static final String TAG = "AcoLog";

	private AcoLog() {}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String tag, Throwable tr) {
		Log.w(tag, tr);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}

	/** Logs the throwable at error level, so that it shows up in the submitted log. */
	public static void submitException(Throwable tr) {
		Log.e(TAG, "submitted exception", tr);
	}
}
