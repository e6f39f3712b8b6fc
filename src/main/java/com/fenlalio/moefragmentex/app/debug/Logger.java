/*
 * Passes warnings and errors on to Android's Log only while the switch is on.
 */
package com.fenlalio.moefragmentex.app.debug;

import android.util.Log;

import com.fenlalio.moefragmentex.dataholder.PreferenceDataHolder;

/**
 * 日志，由首选项 "isOpenLogger"（打开日志）开关，默认关闭
 */
public class Logger
{
	private static boolean isOpen() {
		// Read again on each call, so a change applies to the next message.
		return PreferenceDataHolder.getBoolean("isOpenLogger", false);
	}

	public static void w(String tag, String msg) {
		if (isOpen()) Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (isOpen()) Log.e(tag, msg);
	}
}
