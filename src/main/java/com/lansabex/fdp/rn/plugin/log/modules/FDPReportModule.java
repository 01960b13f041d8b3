/*
 * Builds reports that join a device and app version header with a one-shot logcat dump, and writes
 * them as files into a report directory that JavaScript can move and clean up. LOG_DIR_PATH is the
 * state every method shares: the constructor sets a default under the app's external data folder,
 * setDirectory replaces it, saveReportByTag writes into it, and removeReport and removeReportAll
 * delete from it. The bridge methods are synchronous and return the toJson() text of an
 * ErrorResponse. Paths built from JavaScript input are checked with isWithin against their base
 * directory.
 */
package com.lansabex.fdp.rn.plugin.log.modules;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.lansabex.fdp.rn.plugin.error.ErrorResponse;
import com.lansabex.fdp.rn.plugin.log.util.LogcatRunner;
import com.lansabex.fdp.rn.plugin.log.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FDPReportModule extends ReactContextBaseJavaModule {

    /**
     * Absolute path of the current report directory; it need not exist, since only saveReportByTag
     * creates it.
     */
    private String LOG_DIR_PATH;

    public FDPReportModule(ReactApplicationContext reactContext) {
        super(reactContext);

        Logger.setTag("ReactNativeJS_CrashReport");

        // 기본 report 저장 경로 (file)
        LOG_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + getReactApplicationContext().getPackageName()
                + "/files/log";
    }

    @Override
    public String getName() {
        return "FDPReportModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Reports the path held when getConstants runs; a later setDirectory call changes
        // LOG_DIR_PATH but not this map.
        constants.put("dumpSaveDir", LOG_DIR_PATH);
        return constants;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String setDirectory(boolean isPublicDir, ReadableArray path) {
        ErrorResponse result;
        if (path != null && path.size() != 0) {
            File extDir;
            if (isPublicDir) {
                extDir = Environment.getExternalStorageDirectory();
            } else {
                extDir = getReactApplicationContext().getFilesDir();
            }

            String newDirPath = extDir.getAbsolutePath();

            for (int i = 0; i < path.size(); i++) {
                newDirPath = newDirPath.concat("/").concat(path.getString(i));
            }
            // The canonical comparison rejects segments that climb out of the base, e.g.
            // ["..","other"] resolves beside the base and is refused, leaving LOG_DIR_PATH
            // unchanged.
            if (!isWithin(extDir, new File(newDirPath))) {
                return new ErrorResponse(-10001, "Invalid directory path entered.").toJson();
            }
            LOG_DIR_PATH = newDirPath;
            result = new ErrorResponse(0, "Successfully assigned new report repository address.");

        } else {
            result = new ErrorResponse(-10001, "Invalid directory path entered.");
        }
        return result.toJson();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String saveReportByTag(String filename, String level, String tag) {
        ErrorResponse result;
        // Only emptiness is checked; any other level string falls through getReportByTag's switch
        // and keeps the verbose filter.
        if (level != null && !level.isEmpty()) {

            // The logcat dump runs before the file name is validated, so a rejected name still
            // costs one logcat run.
            String logReportString = getReportByTag(level, tag);

            File reportDir = new File(LOG_DIR_PATH);

            // The directory is created even when the name is then rejected; if mkdirs fails, the
            // write below throws an IOException and the call returns -10099.
            if (!reportDir.exists()) {
                reportDir.mkdirs();
            }
            if (filename == null || filename.isEmpty()) {
                return new ErrorResponse(-10001, "Invalid file name entered.").toJson();
            }
            // A leading slash is not doubled, so "crash.txt" and "/crash.txt" both give
            // LOG_DIR_PATH/crash.txt; "../x.txt" passes this step but fails isWithin below.
            String LogFilePath = (filename.charAt(0) != '/') ? LOG_DIR_PATH.concat("/").concat(filename) : LOG_DIR_PATH.concat(filename);
            File LogFile = new File(LogFilePath);
            if (!isWithin(reportDir, LogFile)) {
                return new ErrorResponse(-10001, "Invalid file name entered.").toJson();
            }
            Logger.debug(Logger.tag, "Successfully created log file : " + LogFilePath);

            // FileOutputStream replaces an existing file of the same name, and getBytes uses the
            // platform default charset.
            try (FileOutputStream fos = new FileOutputStream(LogFile)) {
                fos.write(logReportString.getBytes());
                Logger.debug(Logger.tag, "Successfully wrote to log file : " + LogFilePath);
                result = new ErrorResponse(0, "Successfully wrote to a log file.", LOG_DIR_PATH);
            } catch (IOException e) {
                e.printStackTrace();
                result = new ErrorResponse(-10099, "Failed to write to a log file.");
            }
        } else {
            result = new ErrorResponse(-10001, "Invalid or empty argument for logcat level.");
        }
        return result.toJson();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String removeReport(String filename) {
        ErrorResponse result;
        File reportDir = new File(LOG_DIR_PATH);
        try {
            boolean isRemoved = false;
            if (reportDir.isDirectory()) {
                // File.list returns null on an I/O error, which the NullPointerException handler
                // turns into -10099.
                for (String s : reportDir.list()) {
                    File log = new File(reportDir, s);
                    // Matches the exact file name only and stops at the first hit; isRemoved
                    // records the match and does not reflect the boolean returned by delete().
                    if (log.getName().equals(filename)) {
                        log.delete();
                        isRemoved = true;
                        break;
                    }
                }
                if (isRemoved) {
                    result = new ErrorResponse(0, "Successfully removed " + filename + ".");
                } else {
                    result = new ErrorResponse(-10099, filename + " file was not found");
                }
            } else {
                result = new ErrorResponse(-10099, "Directory path is invalid.");
            }
        } catch (NullPointerException e) {
            result = new ErrorResponse(-10099, "NullPointerException");
        }
        return result.toJson();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String removeReportAll() {
        ErrorResponse result;
        File reportDir = new File(LOG_DIR_PATH);
        try {
            if (reportDir.isDirectory()) {
                for (String s : reportDir.list()) {
                    // File.delete does not remove a non-empty subdirectory, and its result is not
                    // checked, so success is reported once every entry has been tried.
                    new File(reportDir, s).delete();
                }
                result = new ErrorResponse(0, "Successfully removed all log report files.");
            } else {
                result = new ErrorResponse(-10099, "Directory path is invalid.");
            }
        } catch (NullPointerException e) {
            result = new ErrorResponse(-10099, "NullPointerException");
        }
        return result.toJson();
    }

    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The appended separator stops prefix matches between siblings, e.g. base /data/log
            // does not contain /data/log2/a.txt, while a target equal to the base counts as
            // inside; a canonicalization failure counts as outside.
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @param level logcat -> adb shell command logcat on with priority option
     * @param tag   logcat -> adb shell filter option
     * @return device information header followed by the logcat dump
     */
    private String getReportByTag(String level, String tag) {
        Logger.debug(Logger.tag, "Input TAG : " + tag);
        String priorityFilter = ":V";
        switch (level) {
            case "Verbose":
                priorityFilter = ":V";
                break;
            case "Debug":
                priorityFilter = ":D";
                break;
            case "Info":
                priorityFilter = ":I";
                break;
            case "Warn":
                priorityFilter = ":W";
                break;
            case "Err":
                priorityFilter = ":E";
                break;
        }

        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int sdkVersion = Build.VERSION.SDK_INT;
        int versionCode = 0;

        PackageManager packageManager = getReactApplicationContext().getPackageManager();
        String versionName = "";
        try {
            // Both lookups ask for the same package; if it is not found, the header shows an empty
            // version name and version code 0.
            versionName = packageManager.getPackageInfo(getReactApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES).versionName;
            versionCode = packageManager.getPackageInfo(getReactApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String deviceinfo = "---------------------------------------------------------------\n" +
                "Brand: " + brand +
                "\nManufacturer: " + manufacturer +
                "\nModel: " + model +
                "\nAPI Version: " + sdkVersion +
                "\nApplication Version Name: " + versionName +
                "\nApplication Version Code: " + versionCode + "\n" +
                "---------------------------------------------------------------\n";
        String[] commands;
        // With no tag the dump has no filter spec, so every tag at every priority is included and
        // level has no effect.
        if (tag == null) {
            commands = new String[]{
                    "logcat",
                    "-d",
                    "-v",
                    "time"
            };
        } else {
            // With a tag, e.g. "ReactNativeJS" and "Warn", the specs are "ReactNativeJS:W" and
            // "*:S", which keep that tag at warning and above and silence all others; "-d" dumps
            // the buffer and exits.
            commands = new String[]{
                    "logcat",
                    "-d",
                    "-v",
                    "time",
                    tag + priorityFilter,
                    "*:S"
            };
        }

        // If logcat cannot be started, LogcatRunner returns "" and the report holds just the
        // header.
        return deviceinfo.concat(LogcatRunner.runCommand(commands));
    }
}
