// Stand-in for the ActiveAndroid ORM, which no registry here serves: its log, handed on to android.util.Log.
package com.activeandroid.util;

public final class Log {

	private Log() {
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, String.valueOf(msg));
	}

	public static int w(String tag, String msg) {
		return android.util.Log.w(tag, String.valueOf(msg));
	}
}
