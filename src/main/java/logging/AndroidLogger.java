/*
 * Forwards Logger messages to the Android log under one fixed tag, mapping java.util.logging
 * levels to Android priorities by their numeric value. Messages at Level.OFF are dropped. A static
 * check records whether the android.util.Log class can be loaded.
 */
package logging;

import android.util.Log;

import java.util.logging.Level;

import lib.runtime.core.Logger;

public class AndroidLogger implements Logger
{
    public static final boolean isAndroidLogAvailable;

    static
    {
        boolean android;
        try
        {
            // Loading fails with ClassNotFoundException where Log is absent, which leaves the flag
            // false.
            Class.forName("android.util.Log");
            android = true;
        }
        catch (ClassNotFoundException e)
        {
            android = false;
        }
        isAndroidLogAvailable = android;
    }

    public final String tag;

    public AndroidLogger(String tag)
    {
        this.tag = tag;
    }

    @Override
    public void log(Level level, String message)
    {
        if (level != Level.OFF)
            Log.println(toAndroidPriority(level), tag, message);
    }

    @Override
    public void logThrowable(Level level, String message, Throwable throwable)
    {
        // The stack trace goes after a newline, so it follows the message in the same log entry.
        if (level != Level.OFF)
            Log.println(toAndroidPriority(level), tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    public final int toAndroidPriority(Level level)
    {
        int v = level.intValue();
        // With the standard level values, FINEST (300) and FINER (400) give VERBOSE, FINE (500)
        // and CONFIG (700) give DEBUG, INFO (800) gives INFO, WARNING (900) gives WARN, and SEVERE
        // (1000) gives ERROR.
        if (v < 800)
            return (v < 500) ? Log.VERBOSE : Log.DEBUG;
        else if (v < 900)
            return Log.INFO;
        else if (v < 1000)
            return Log.WARN;
        else
            return Log.ERROR;
    }
}
