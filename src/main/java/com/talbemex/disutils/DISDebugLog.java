/*
 * Thin wrappers over android.util.Log: the Write overloads log under the fixed tag, text at debug
 * level and throwables at error level, while i uses the caller's tag.
 */
package com.talbemex.disutils;

import android.util.Log;

/**
 * Debug logging of the detector view, written to android.util.Log.
 */
public class DISDebugLog
	{
	private static final String TAG = "DIS";

	public static void Write(String msg)
		{
		Log.d(TAG, msg);
		}

	public static void Write(String title, String msg)
		{
		Log.d(TAG, title + ": " + msg);
		}

	public static void Write(String where, Throwable t)
		{
		Log.e(TAG, where, t);
		}

	public static void i(String tag, String msg)
		{
		Log.i(tag, msg);
		}
	}
