/*
 * Wraps android.util.Log behind a single switch. isLoggingEnabled returns false, so every debug,
 * info and error call here writes nothing.
 */
package com.raldatix.callrecordercore;

import android.util.Log;

public class DebugLog
{
	/**
	 * The one gate each method below checks before it forwards to Log.
	 */
	private static boolean isLoggingEnabled()
	{
		return false;
	}
	
	public static void debug(String tag,String message)
	{
		if (isLoggingEnabled())	Log.d(tag,message);
	}
	
	public static void debug(String tag,String message,Throwable throwable)
	{
		if (isLoggingEnabled())	Log.d(tag,message,throwable);
	}
	
	public static void info(String tag,String message)
	{
		if (isLoggingEnabled())	Log.i(tag,message);
	}
	
	public static void error(String tag,String message)
	{
		if (isLoggingEnabled())	Log.e(tag,message);
	}
	
	public static void error(String tag,String message,Throwable throwable)
	{
		if (isLoggingEnabled())	Log.e(tag,message,throwable);
	}
}
