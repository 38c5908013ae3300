/*
 * Device description strings, built once at class load from Android build fields.
 */
package it.velvalor.utils;

import android.os.Build;

public class Globals {
	public static final String APP_OS = "Android " + Build.VERSION.RELEASE;
	public static final String APP_DEVICE = Build.MANUFACTURER + " " + Build.MODEL;
}
