/*
 * Static helpers that build length-limited log tags and write to the platform log. verbose and
 * debug discard their input, while the other methods forward to log with a level and an optional
 * throwable.
 */
package com.belbefen.apps.chrome.utils;

import android.util.Log;

public class Logger {
	private static final int MAX_TAG_LENGTH = 23;
	private static final String LOG_PREFIX = "uamp_";
	private static final int PREFIX_LENGTH = LOG_PREFIX.length();

	public static String prefixTag(String tag) {
		// Keeps prefix plus tag within 23 characters. Tags longer than 18 are cut to 17
		// characters, so a 20-character simple name becomes the prefix plus its first 17
		// characters, 22 characters in all.
		if (tag.length() > MAX_TAG_LENGTH - PREFIX_LENGTH) {
			return LOG_PREFIX + tag.substring(0, MAX_TAG_LENGTH - PREFIX_LENGTH - 1);
		}
		return LOG_PREFIX + tag;
	}

	public static String tagFor(Class<?> cls) {
		return prefixTag(cls.getSimpleName());
	}

	public static void verbose(String tag, Object... message) {
	}

	public static void debug(String tag, Object... message) {
	}

	public static void info(String tag, Object... message) {
		log(tag, Log.INFO, null, message);
	}

	public static void warn(String tag, Object... message) {
		log(tag, Log.WARN, null, message);
	}

	public static void warn(String tag, Throwable t, Object... message) {
		log(tag, Log.WARN, t, message);
	}

	public static void error(String tag, Object... message) {
		log(tag, Log.ERROR, null, message);
	}

	public static void error(String tag, Throwable t, Object... message) {
		log(tag, Log.ERROR, t, message);
	}

	public static void log(String tag, int level, Throwable t, Object... message) {
		// Nothing is built unless the tag is loggable at this level.
		if (Log.isLoggable(tag, level)) {
			String content;
			// A lone message with no throwable is logged through toString directly. Otherwise the
			// parts are concatenated with no separator, and the stack trace goes on a new line.
			if (t == null && message != null && message.length == 1) {
				content = message[0].toString();
			} else {
				StringBuilder text = new StringBuilder();
				if (message != null) for (Object part : message) {
					text.append(part);
				}
				if (t != null) {
					text.append("\n").append(Log.getStackTraceString(t));
				}
				content = text.toString();
			}
			Log.println(level, tag, content);
		}
	}
}
