package com.lansabex.fdp.rn.plugin.log.util;

public class LogMessageFormatter {

    /**
     * Must be called directly from a Logger method; the frame index counts on that depth.
     */
    public static String format(String front, String header, String middle, String msg) {
        // name of the method that called the Logger method
        String methodName = Thread.currentThread().getStackTrace()[4].getMethodName();
        // Example: "[", "FDP", "] ", "hi" gives "[FDP::showScriptLog] hi".
        return front + header + "::" + methodName + middle + msg;
    }
}
