/*
 * Detects screen-capture risk by matching running services and foreground tasks against three name
 * lists, and reports what it finds to a Handler as Message codes. The constructor fills the lists
 * once: the app list comes from the private file MCS_config, and the service and emulator lists
 * come from the config.json asset. start stores the context and handler, runs the checks in order
 * and posts the outcome. detectViolation repeats the same checks without posting, but only after
 * start has run. The static helpers postMessage and writeErrorLog are also used by the receivers
 * for their own messages and logging.
 */
package com.alletro.safer;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen capture monitoring objects manager
 */
final class ScreenCaptureMonitor {

    /**
     * Set by the constructor and replaced by each start call; the loaders, the checks and
     * getAppName all read it.
     */
    private Context context = null;
    /**
     * Null until start sets it; every posted result goes here.
     */
    private Handler handler = null;
    /**
     * Entries from the app_blacklist key, matched both against service class names and against
     * top-activity package names.
     */
    private ArrayList<String> appBlacklist = null;
    /**
     * Service class names from determined_blacklist_service, matched by checkServiceBlacklist.
     */
    private ArrayList<String> serviceBlacklist = null;
    /**
     * Service class names from determined_blacklist_emulator, matched against running services
     * like the service list but reported with code 1044.
     */
    private ArrayList<String> emulatorBlacklist = null;

    /**
     * Last outcome of start: 1041 for an app list hit, 1043 for a service or emulator hit, 1042
     * when nothing was found. Only start writes it.
     */
    private int state = 1041;
    /**
     * Set by start and cleared by markStopped; detectViolation finds nothing while it is false.
     */
    private boolean started = false;
    /**
     * checkAppBlacklist allocates a fresh map on each call, so a map already posted to the handler
     * is never cleared or refilled by a later check.
     */
    private HashMap<String, String> foundApps = null;

    /**
     * Leaves every list null; the service and emulator checks then skip their scan and find
     * nothing.
     */
    ScreenCaptureMonitor() {
    }

    /**
     * The lists are created before the loaders run because each loader appends to its list; a
     * loader that fails leaves its list empty rather than null.
     */
    ScreenCaptureMonitor(Context c) {
        context = c;
        appBlacklist = new ArrayList<String>();
        serviceBlacklist = new ArrayList<String>();
        emulatorBlacklist = new ArrayList<String>();
        loadAppBlacklistFromFile();
        // The two asset loaders each open and parse config.json separately, one key each.
        loadServiceBlacklistFromAsset();
        loadEmulatorBlacklistFromAsset();
    }
    
    /**
     * Get capturing app name
     *
     * @param packageName    Package name of the running app
     * @return String        App name string
     */
    private String getAppName(String packageName){
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureApp:getAppName NameNotFoundException: "+e.getMessage());
        }
        // A package the PackageManager cannot resolve yields the text (unknown) instead of a
        // label, after the failure is logged.
        final String title = (String)((applicationInfo != null) ? pm.getApplicationLabel(applicationInfo) : "(unknown)");//应用程序名称
        return title;
    }

    /**
     * Post message to handler
     *
     * @param handler    Handler to process message
     * @param what       message id
     * @param data       message data
     */
    public static void postMessage(Handler handler, int what, Object data) {
        // sendMessage only queues the message, so the owner sees the what code and obj map later
        // on the handler's thread, not inside this call.
        Message message = new Message();
        message.what = what;
        message.obj = data;
        handler.sendMessage(message);
    }

    /**
     * Delete the files in the directory that are older than one day
     *
     * @param path    directory
     */
    private static void deleteExpiredFiles(File path) {
        // listFiles returns null when path is not a readable directory, so that case returns
        // early.
        File[] files = path.listFiles();
        if (files == null){
            return;
        }
        for (File f : files) {
            // Example: a file last modified 25 hours ago is past the one-day limit of 86,400,000
            // ms and is deleted, while one modified 23 hours ago stays. Delete failures are
            // ignored.
            if (f.lastModified() + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {
                f.delete();
            }
        }
    }

    /**
     * Write debug log & error log into file
     *
     * @param PackageName package name of the apk.
     * @param logMessage  logMessage to save into file.
     */
    static void writeErrorLog(String PackageName, String logMessage) {
        // Logging is skipped entirely unless external storage is mounted read/write.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // SDcardAccessable
            Log.d("writeLog", "sdcard is not available");
            return;
        }
        // kk is the 1 to 24 hour field, so each line starts like 14:05:09.
        String timestamp = (String) DateFormat.format("kk:mm:ss", Calendar.getInstance());
        String logString = timestamp + " " + logMessage;

        // Each package logs to its own folder under mcs on external storage.
        String path = Environment.getExternalStorageDirectory().getPath() + "/mcs/" + PackageName + "/";
        // new dir for package
        File dir = new File(path);
        // Old files are pruned only when the folder already existed; a newly made folder has none.
        // A folder that cannot be created drops the message.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        } else {
            deleteExpiredFiles(dir);
        }

        // One file per calendar day, named yyyyMMdd followed by _error.log, so every entry from
        // one day shares a file and pruning removes it a day after its last write.
        String nameTimestamp = (String) DateFormat.format("yyyyMMdd", Calendar.getInstance());
        String logFileName = nameTimestamp + "_error.log";

        File file = new File(path + logFileName);
        // Append mode keeps the day's earlier lines. try-with-resources closes the writer, and
        // write failures are dropped, so logging never throws to the caller.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
            writer.write(logString);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            // keep silence
        }
    }

    /**
     * Scans every running service for a class name in serviceBlacklist and records only the first
     * match as package name to app title. With report true it posts 1043 with that one-entry map.
     * Any exception is swallowed, and the result gathered so far is returned.
     */
    private boolean checkServiceBlacklist(boolean report) {
        HashMap<String, String> violationServices = new HashMap<String, String>();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null != serviceBlacklist) {
                List<RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
                for (RunningServiceInfo service : services) {
                    Log.e("TAG","- "+service.service.getClassName());
                    if (serviceBlacklist.contains(service.service.getClassName())) {
                        Log.e("TAG","Violation Service is running ["+service.service.getClassName()+"]");
                        final String title = getAppName(service.service.getPackageName());//应用程序名称
                        violationServices.put(service.service.getPackageName(), title);
                        // only the first violating service is reported
                        break;
                    }
                }
            }
            // Reporting is optional because detectViolation reuses this check without posting.
            if (report && !violationServices.isEmpty()) {
                postMessage(handler, 1043, violationServices);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return !violationServices.isEmpty();
    }

    /**
     * Same scan as checkServiceBlacklist, but against emulatorBlacklist, and it posts code 1044
     * when reporting.
     */
    private boolean checkEmulatorBlacklist(boolean report) {
        HashMap<String, String> violationServices = new HashMap<String, String>();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null != emulatorBlacklist) {
                List<RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
                for (RunningServiceInfo service : services) {
                    if (emulatorBlacklist.contains(service.service.getClassName())) {
                        Log.e("TAG","Violation Service is running ["+service.service.getClassName()+"]");
                        final String title = getAppName(service.service.getPackageName());//应用程序名称
                        violationServices.put(service.service.getPackageName(), title);
                        // only the first violating service is reported
                        break;
                    }
                }
            }
            if (report && !violationServices.isEmpty()) {
                postMessage(handler, 1044, violationServices);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return !violationServices.isEmpty();
    }

    /**
     * 检查App Blacklist(内存运行中)
     * @return boolean  true: 存在需要监控到的Blacklist应用正在运行之中
     *                  false:未检测到
     */
    private boolean checkAppBlacklist() {
        // Keys are service class names from the service scan and package names from the task scan,
        // both mapped to the app title, so one app can appear under both key forms.
        foundApps = new HashMap<String, String>();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            //获取当前正在运行的Service
            List<RunningServiceInfo> services = am.getRunningServices(200);
            for (RunningServiceInfo service: services) {
            	//检查类名是否在blacklist里
                String currRunning = service.service.getClassName();
                if (appBlacklist.contains(currRunning)) {
                    final String title = getAppName(service.service.getPackageName());
                    foundApps.put(currRunning, title);
                }
            }
            //获取当前正在运行的Task
            List<RunningTaskInfo> processes=am.getRunningTasks(200);
            for (RunningTaskInfo task: processes) {
                // A task without a top activity has no package to compare, so it is skipped.
                if (task.topActivity == null) {
                    continue;
                }
                String currRunning = task.topActivity.getPackageName();
                if (appBlacklist.contains(currRunning)) {
                    final String title = getAppName(currRunning);
                    foundApps.put(currRunning, title);
                }
            }
        } catch (Exception e) {
            // Any failure ends the scan, and whatever was found before it is still returned.
            e.getMessage();
        }
        return !foundApps.isEmpty();
    }

    /**
     * Load App blacklist from your file
     *
     * @return boolean  load blacklist successfully or not
     */
    private boolean loadAppBlacklistFromFile() {
        // Reads the whole private file with one read into a buffer sized by available(); the
        // stream is closed by try-with-resources. Returns true only after every entry of
        // app_blacklist has been added.
        try (FileInputStream fin = context.openFileInput("MCS_config")) {
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            String json = new String(buffer);
            JSONObject mainObject = new JSONObject(json);
            JSONArray appObject = mainObject.getJSONArray("app_blacklist");
            for (int i = 0; i < appObject.length(); i++) {
                appBlacklist.add(appObject.getString(i));
            }
            return true;
        } catch (FileNotFoundException e) {
            // A missing file, bad JSON or a read error is logged and returns false, keeping
            // whatever entries were already added.
            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureApp:setAppBlackListFromAsset FileNotFoundException: " + e.getMessage());
        } catch (JSONException e) {
            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureApp:setAppBlackListFromAsset IOException: " + e.getMessage());
        } catch (IOException e) {
            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureApp:setAppBlackListFromAsset IOException: " + e.getMessage());
        }
        return false;
    }

    private boolean loadServiceBlacklistFromAsset() {
        try {
            // A missing or malformed determined_blacklist_service key is swallowed by the inner
            // catch; only failures to open or parse config.json are logged.
            InputStream fin = context.getResources().getAssets().open("config.json");
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            fin.close();
            String json = new String(buffer);
            JSONObject mainObject = new JSONObject(json);
            try {
                JSONArray serviceObject = mainObject.getJSONArray("determined_blacklist_service");
                int jsonlength = serviceObject.length();
                if (jsonlength > 0) {
                    for (int i = 0; i < jsonlength; i++) {
                        serviceBlacklist.add(serviceObject.getString(i));
                    }
                }
            } catch (Exception e) {

            }
        } catch (IOException e) {
            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "SAFER:init IOException: " + e.getMessage());
        } catch (JSONException e) {
            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "SAFER:init JSONException: " + e.getMessage());
        }
        return false;
    }

    private boolean loadEmulatorBlacklistFromAsset() {
        try {
            // Reads config.json again. A missing determined_blacklist_emulator key silently leaves
            // the list empty.
            InputStream fin = context.getResources().getAssets().open("config.json");
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            fin.close();
            String json = new String(buffer);
            JSONObject mainObject = new JSONObject(json);
            try {
                JSONArray emulatorObject = mainObject.getJSONArray("determined_blacklist_emulator");
                int jsonlength = emulatorObject.length();
                if (jsonlength > 0) {
                    for (int i = 0; i < jsonlength; i++) {
                        emulatorBlacklist.add(emulatorObject.getString(i));
                    }
                }
            } catch (Exception e) {

            }
        } catch (IOException e) {
            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "SAFER:init IOException: " + e.getMessage());
        } catch (JSONException e) {
            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "SAFER:init JSONException: " + e.getMessage());
        }
        return false;
    }

    /**
     * Mark capture stopped.
     */
    final void markStopped() {
        // Only clears the flag; the lists, context and handler stay, so a later start can reuse
        // them.
        started = false;
    }

    /**
     * Start the capture monitor and detect blacklist app running.
     *
     * @param c    context
     * @param h    handler
     * @return     true indicating the capture monitor is started successfully, or false otherwise
     */
    final boolean start(Context c, Handler h) {
        // Overwrites the constructor's context, so later lookups and log paths use this one.
        this.context = c;
        this.handler = h;
        // The app list is checked first. A hit posts 1041 with the found map and skips the service
        // and emulator checks entirely.
        if (checkAppBlacklist()) {
            // app blacklist detected
            state = 1041;
            postMessage(handler, 1041, foundApps);
            foundApps = null;
        } else {
            // 1043: violation detected (each check posts 1043 or 1044 with what it found), 1042: safe
            if (checkServiceBlacklist(true)) {
                state = 1043;
            } else {
                state = 1042;
            }
            // Worked example: no service hit sets state to 1042 and posts 1042. If the emulator
            // check then hits, it posts 1044 and sets state to 1043, so the handler sees 1042
            // followed by 1044. With no hits at all, 1042 is posted twice.
            if (state == 1042) {
                postMessage(handler, 1042, null);
            }

            if (checkEmulatorBlacklist(true)) {
                state = 1043;
            }
            if (state == 1042) {
                postMessage(handler, 1042, null);
            }
        }
        // Reports success and marks the monitor started whatever the checks found.
        started = true;
        return true;
    }

    /**
     * Whether the capture is started or stopped.
     *
     * @return  true indicating the capture is started, or false otherwise
     */
    final boolean isStarted() {
        return started;
    }

    /**
     * Detect capture violation again to avoid bypassing performed by the users.
     *
     * @return  true indicating capture violation detected, or false otherwise
     */
    final boolean detectViolation() {
        // Short-circuits: the service check runs only when the app check finds nothing, and the
        // emulator check only when both find nothing. Nothing is posted here, but foundApps is
        // refreshed.
        if (started) {
            return checkAppBlacklist() || checkServiceBlacklist(false) || checkEmulatorBlacklist(false);
        }
        return false;
    }
}
