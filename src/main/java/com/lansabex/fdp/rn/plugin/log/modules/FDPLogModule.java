/*
 * Lets React Native JavaScript log a message at a named level, either to the Android log through
 * Logger or to an SLF4J logger. Both calls accept only the five level names published by
 * getConstants, so scripts pass the constant values rather than the short keys. Each call settles
 * its promise with the toJson() result of an ErrorResponse. The codes are 0 on success, -10001 for
 * a null or unknown argument, and -10099 when logging throws.
 */
package com.lansabex.fdp.rn.plugin.log.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lansabex.fdp.rn.plugin.error.ErrorResponse;
import com.lansabex.fdp.rn.plugin.log.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Bridge module with two logging paths: the Android log through Logger, and an SLF4J logger.
 */
public class FDPLogModule extends ReactContextBaseJavaModule {

    /**
     * Passed to Logger as the header inside the message, not as the Android log tag, so lines read
     * "[FDP::method] text".
     */
    private final static String TAG = "FDP";

    private static final String LOG_LEVEL_VERBOSE = "v";
    private static final String LOG_LEVEL_DEBUG = "d";
    private static final String LOG_LEVEL_INFO = "i";
    private static final String LOG_LEVEL_WARN = "w";
    private static final String LOG_LEVEL_ERROR = "e";


    public FDPLogModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Logger.tag is static and shared by every Logger caller, so this also changes the tag
        // FDPReportModule's logging uses; whichever module is constructed last decides it.
        Logger.setTag("ReactNativeJS");
    }

    @Override
    public String getName() {
        return "FDPLogModule";
    }

    /**
     * Maps the short keys to the exact level strings that showScriptLog and logback compare
     * against; e.g. to log a warning, JS passes the value under key "w", which is "Warn".
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(LOG_LEVEL_VERBOSE, "Verbose");
        constants.put(LOG_LEVEL_DEBUG, "Debug");
        constants.put(LOG_LEVEL_INFO, "Info");
        constants.put(LOG_LEVEL_WARN, "Warn");
        constants.put(LOG_LEVEL_ERROR, "Err");
        return constants;
    }

    @ReactMethod
    public void showScriptLog(String msg, String level, Promise promise) {
        try {
            // Only the five level names pass this guard, so the default branch below handles only
            // "Verbose"; a lowercase "warn" or the key "w" is rejected with -10001.
            if (msg != null && level != null && (level.equals("Verbose") || level.equals("Debug") || level.equals("Info") || level.equals("Warn") || level.equals("Err"))) {
                switch (level) {
                    case "Err":
                        Logger.error(TAG, msg);
                        break;
                    case "Warn":
                        Logger.warn(TAG, msg);
                        break;
                    case "Info":
                        Logger.info(TAG, msg);
                        break;
                    case "Debug":
                        Logger.debug(TAG, msg);
                        break;
                    default:
                        Logger.verbose(TAG, msg);
                        break;
                }
                promise.resolve(new ErrorResponse(0, "FDP_SUCCESS").toJson());
            } else {
                promise.reject(new ErrorResponse(-10001, "FDP_INVALID_ARGUMENT").toJson());
            }
        } catch (Exception e) {
            // Any runtime failure inside the Logger call becomes a rejection, so the promise is
            // settled rather than left pending.
            promise.reject(new ErrorResponse(-10099, "FDP_UNKNOWN_ERROR").toJson());
        }
    }

    @ReactMethod
    public void logback(String msg, String level, Promise promise) {
        // Looked up on each call; SLF4J has no verbose level, so "Verbose" is written at trace.
        org.slf4j.Logger logger = LoggerFactory.getLogger(FDPLogModule.class);
        try {
            if (msg != null && level != null && (level.equals("Verbose") || level.equals("Debug") || level.equals("Info") || level.equals("Warn") || level.equals("Err"))) {
                switch (level) {
                    case "Err":
                        logger.error(msg);
                        break;
                    case "Warn":
                        logger.warn(msg);
                        break;
                    case "Info":
                        logger.info(msg);
                        break;
                    case "Debug":
                        logger.debug(msg);
                        break;
                    default:
                        logger.trace(msg);
                        break;
                }
                promise.resolve(new ErrorResponse(0, "FDP_SUCCESS").toJson());
            } else {
                promise.reject(new ErrorResponse(-10001, "FDP_INVALID_ARGUMENT").toJson());
            }
        } catch (Exception e) {
            promise.reject(new ErrorResponse(-10099, "FDP_UNKNOWN_ERROR").toJson());
        }
    }
}
