/*
 * Static wrapper over android.util.Log that writes each message under the shared tag.
 * LogMessageFormatter formats it as "[header::method] msg", taking the method name from the call
 * stack. Each of the five level methods checks its public switch on every call, and all switches
 * start on.
 */
package com.lansabex.fdp.rn.plugin.log.util;

import android.util.Log;

public class Logger {

    public static boolean verboseEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean warnEnabled = true;
    public static boolean errorEnabled = true;
    public static boolean assertEnabled = true;

    /**
     * Global for the process; setTag from either bridge module overwrites it for every caller, so
     * debug("FDP","hi") logs under whichever tag was set last.
     */
    public static String tag = "FDP";

    public static void setTag(String tag) {
        Logger.tag = tag;
    }

    public static void verbose(String header, String msg) {
        if (Logger.verboseEnabled) {
            Log.v(Logger.tag, LogMessageFormatter.format("[", header, "] ", msg));
        }
    }

    public static void debug(String header, String msg) {
        if (Logger.debugEnabled) {
            Log.d(Logger.tag, LogMessageFormatter.format("[", header, "] ", msg));
        }
    }

    public static void info(String header, String msg) {
        if (Logger.infoEnabled) {
            Log.i(Logger.tag, LogMessageFormatter.format("[", header, "] ", msg));
        }
    }

    public static void warn(String header, String msg) {
        if (Logger.warnEnabled) {
            Log.w(Logger.tag, LogMessageFormatter.format("[", header, "] ", msg));
        }
    }

    public static void error(String header, String msg) {
        if (Logger.errorEnabled) {
            Log.e(Logger.tag, LogMessageFormatter.format("[", header, "] ", msg));
        }
    }
}
