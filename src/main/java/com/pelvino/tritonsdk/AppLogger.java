/*
 * Holds static logging settings, all set at class load: a tag, a storage root made of the external
 * storage path plus "/", a time format, a writer that starts null and two flags that start off.
 */
package com.pelvino.tritonsdk;

import android.os.Environment;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class AppLogger  {

	private static String tag = "p";
	private static String storageRoot = Environment.getExternalStorageDirectory().getPath() + "/";
	private static final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss.SSS");
	private static PrintStream writer = null;
	private static boolean debugEnabled = false;
	private static boolean fileLoggingEnabled = false;

	private AppLogger() {
	}

	/**
	 * This method is static synchronized, as are the other three, so calls from different threads
	 * wait on the AppLogger class lock and run one at a time.
	 */
	public static synchronized void logMessage(String message1, String message2) {
	}

	public static synchronized void logWarning(String message1, String message2) {
	}

	public static synchronized void logInfo(String message1, String message2) {
	}

	public static synchronized void logError(String errorMsgPart3, Exception exception) {

	}
}
