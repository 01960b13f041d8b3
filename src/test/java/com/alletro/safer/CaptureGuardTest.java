/*
 * Robolectric tests of the capture guard as the main activity starts it. Tests switch optional
 * guards on through shared preferences, start or omit a stub configuration server, and send
 * broadcasts or change shadowed system services. They then check the codes in TestApp.HANDLED, the
 * toasts shown, and the visibility of the two guard views at the end of the activity's content.
 * Broadcasts go through the shared application context and are followed by idling the main looper,
 * so receivers have run before the asserts.
 */
package com.alletro.safer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.samsung.hrd.MainActivity;
import com.samsung.hrd.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import mcs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureGuardTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The overlay (tiled text) and the watermark image are the last two views of the content. */
    private static View guardView(MainActivity activity, int fromEnd) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // fromEnd counts back from the last child. With the three children the first test expects,
        // 1 gives index 2, the watermark image, and 2 gives index 1, the overlay.
        return content.getChildAt(content.getChildCount() - fromEnd);
    }

    private static void switchOn(String flag) {
        // commit writes the flag synchronously, so it is already stored in that preferences file
        // when the test launches the activity next.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.markany.capture_safer.started_functions.com.samsung.cic", Context.MODE_PRIVATE)
                .edit().putBoolean(flag, true).commit();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery. Idling the main looper runs the matching receivers
        // and anything else queued there, so the asserts see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void guardStartSecuresWindowMergesRemoteConfigAndReportsReady() throws Exception {
        // The stub serves the configuration file on ConfigServer.PORT. It is stopped in finally so
        // the port is free again even when an assert fails.
        HttpServer server = ConfigServer.start(ConfigServer.PORT, new File("stubs/mcs/mcs_config.xml"));
        try {
            MainActivity activity = TestApp.start(MainActivity.class).get();
            assertTrue(TestApp.awaitMessage(3000));
            // awaitMessage is asserted first because indexOf would return -1 if 3000 were absent,
            // and subList would throw. The slice from the first 3000 onward must contain 1071, so
            // some 1071 comes after it.
            assertTrue(TestApp.HANDLED.subList(TestApp.HANDLED.indexOf(3000), TestApp.HANDLED.size()).contains(1071));

            int flags = activity.getWindow().getAttributes().flags;
            assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
            // Three children: the first one plus the overlay and the watermark image that
            // guardView reaches from the end.
            assertEquals(3, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
            String config = new String(Files.readAllBytes(new File(app.getFilesDir(), "MCS_config").toPath()), StandardCharsets.UTF_8);
            // config.json's entries first, then the server's that are new
            assertTrue(config.startsWith("{\"app_blacklist\":[\"com.example.screenrecorder\","));
            // The saved file holds two JSON objects back to back, the blacklist and then the Wi-Fi
            // whitelist. Its end shows the server's last blacklist entry and two whitelisted
            // networks.
            assertTrue(config.endsWith(",\"com.example.screencast\"]}{\"wifi_whitelist\":[\"Campus-Office\",\"Campus-Lab\"]}"));
            // With the server reachable, no toast shows the capture_msg_30 text followed by 3001].
            assertFalse(ShadowToast.showedToast(text(com.samsung.cic.R.string.capture_msg_30) + "3001]"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableConfigServerShows3001AndGuardStillGetsReady() {
        // No stub server runs in this test, so fetching the remote configuration fails.
        TestApp.start(MainActivity.class);
        assertTrue(TestApp.awaitMessage(3000));
        assertTrue(TestApp.HANDLED.subList(TestApp.HANDLED.indexOf(3000), TestApp.HANDLED.size()).contains(1071));
        // The failure adds the toast ending in 3001], yet 1071 still follows 3000 and the
        // configuration file is still written.
        assertTrue(ShadowToast.showedToast(text(com.samsung.cic.R.string.capture_msg_30) + "3001]"));
        assertTrue(new File(app.getFilesDir(), "MCS_config").exists());
    }

    @Test
    public void pauseStopsTheGuardAndResumeStartsItAgain() {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.pause().get();
        Intent screenshot = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file:///sdcard/a.png"));
        // After pause, no receiver matches a media-scanner intent for a file URI, and the
        // watermark is GONE.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(screenshot));
        assertEquals(View.GONE, guardView(activity, 1).getVisibility());

        controller.resume();
        // Resume registers a receiver for that intent again.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(screenshot));
        // the watermark refresh
        assertTrue(TestApp.awaitMessage(2000));
        // Once code 2000 is handled, the watermark is INVISIBLE: hidden but keeping its layout
        // space, unlike GONE after pause.
        assertEquals(View.INVISIBLE, guardView(activity, 1).getVisibility());
    }

    @Test
    public void runningBlacklistedAppIsListedIn1041Toast() throws Exception {
        // the blacklist a previous run saved
        Files.write(new File(app.getFilesDir(), "MCS_config").toPath(),
                "{\"app_blacklist\":[\"com.example.screenrecorder\"]}{\"wifi_whitelist\":[]}".getBytes(StandardCharsets.UTF_8));
        // The label Recorder and the package name are the two parts the toast lists for this app.
        PackageInfo recorder = new PackageInfo();
        recorder.packageName = "com.example.screenrecorder";
        recorder.applicationInfo = new ApplicationInfo();
        recorder.applicationInfo.packageName = recorder.packageName;
        recorder.applicationInfo.nonLocalizedLabel = "Recorder";
        shadowOf(app.getPackageManager()).installPackage(recorder);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(recorder.packageName, recorder.packageName + ".Main");
        // A running task whose top activity belongs to the recorder makes it a running app as
        // ActivityManager reports it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        TestApp.launch();
        // The capture_msg_17 text is followed by one entry per app: label, " : ", package name,
        // then CRLF.
        assertTrue(ShadowToast.showedToast(text(com.samsung.cic.R.string.capture_msg_17) + "Recorder : com.example.screenrecorder\r\n"));
    }

    @Test
    public void runningBlacklistedServiceIsNotFollowedBySafeState() {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("com.example.screenrecorder", "com.example.screenrecorder.RecordService");
        // Only a running service of that package is set here. There is no running task and no
        // configuration file written by this test.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));

        TestApp.launch();
        assertTrue(TestApp.HANDLED.contains(1043));
        // 1043 must be handled, and no 1042 may come after the first 1043.
        assertFalse(TestApp.HANDLED.subList(TestApp.HANDLED.indexOf(1043), TestApp.HANDLED.size()).contains(1042));
    }

    @Test
    public void wifiOffTheWhitelistShowsWatermarkAndWhitelistedWifiHidesIt() throws Exception {
        switchOn("SAFER.WIFI_START");
        HttpServer server = ConfigServer.start(ConfigServer.PORT, new File("stubs/mcs/mcs_config.xml"));
        MainActivity activity;
        try {
            // The server runs only while the activity launches. Its configuration whitelists
            // Campus-Office, as the first test's saved file shows.
            activity = TestApp.launch().get();
        } finally {
            server.stop(0);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        // One CONNECTED network info is reused for every connection. WifiFeature reads the SSID
        // from WifiManager when it receives the broadcast, not from the intent, so only the SSID
        // set before each broadcast differs.
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);

        shadowOf(info).setSSID("Cafe");
        // Cafe is off the whitelist, so WifiFeature reports 1001. The toast is capture_msg_09 and
        // the watermark becomes VISIBLE.
        broadcast(connected);
        assertEquals(text(com.samsung.cic.R.string.capture_msg_09), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, guardView(activity, 1).getVisibility());

        shadowOf(info).setSSID("Campus-Office");
        // Campus-Office is whitelisted, giving 1002, capture_msg_08 and an INVISIBLE watermark.
        broadcast(connected);
        assertEquals(text(com.samsung.cic.R.string.capture_msg_08), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, guardView(activity, 1).getVisibility());

        // Without the network-info extra, info is null, so WifiFeature reports 1003 and
        // capture_msg_10 is shown.
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(text(com.samsung.cic.R.string.capture_msg_10), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usbPlugShowsWatermarkUntilUnplugged() {
        switchOn("SAFER.USB_START");
        MainActivity activity = TestApp.launch().get();

        // EXTRA_PLUGGED set to USB shows capture_msg_11 and the watermark. The value 0 below hides
        // the watermark again.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(text(com.samsung.cic.R.string.capture_msg_11), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, guardView(activity, 1).getVisibility());

        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertEquals(View.INVISIBLE, guardView(activity, 1).getVisibility());
    }

    @Test
    public void mirroringAndSecondDisplayShowWatermark() {
        switchOn("SAFER.MIRRORING_START");
        MainActivity activity = TestApp.launch().get();

        // state true makes MirroringFeature report 1051. The false broadcast after it reports 1053
        // and hides the watermark.
        broadcast(new Intent(MirroringFeature.ACTION_HDMI_PLUGGED).putExtra("state", true));
        assertEquals(text(com.samsung.cic.R.string.capture_msg_20), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, guardView(activity, 1).getVisibility());
        broadcast(new Intent(MirroringFeature.ACTION_HDMI_PLUGGED).putExtra("state", false));
        assertEquals(View.INVISIBLE, guardView(activity, 1).getVisibility());

        // Adding a display gives MirroringHelper two displays, so it reports 1052. Its callbacks
        // come through the handler it registered with, hence the idle before asserting.
        int display = ShadowDisplayManager.addDisplay("w480dp-h800dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(com.samsung.cic.R.string.capture_msg_19), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, guardView(activity, 1).getVisibility());
        // Removing the display leaves one, so MirroringHelper reports 1053 and the watermark is
        // INVISIBLE again.
        ShadowDisplayManager.removeDisplay(display);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, guardView(activity, 1).getVisibility());
    }

    @Test
    public void bluetoothOnShows1021Toast() {
        switchOn("SAFER.BLUETOOTH_START");
        TestApp.launch();

        // STATE_ON makes BluetoothFeature report 1021. Any report of the adapter's state at
        // registration came before this, so the latest toast is capture_msg_13.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(text(com.samsung.cic.R.string.capture_msg_13), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watermarkFlagShowsTextOverlay() {
        switchOn("SAFER.WATERMARK_START");
        MainActivity activity = TestApp.launch().get();
        // With the watermark flag on, the second view from the end, the text overlay, is VISIBLE.
        assertEquals(View.VISIBLE, guardView(activity, 2).getVisibility());
    }

    /** An app whose id is not on the guard's list. */
    public static class UnlistedActivity extends MainActivity {
        /**
         * Overriding the package name makes this activity report an id that is not on the guard's
         * list.
         */
        @Override
        public String getPackageName() {
            return "com.example.unlisted";
        }
    }

    @Test
    public void unlistedPackageGets1077AndProcessEnds() throws Exception {
        TestApp.start(UnlistedActivity.class);
        assertTrue(ShadowToast.showedToast(text(com.samsung.cic.R.string.capture_msg_28)));
        // The toast appears at start while the process is still alive. The process must be killed
        // within the 5.5 seconds slept, so the kill comes after a delay.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Thread.sleep(5500);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void screenshotBeforeJellyBeanIsReplacedBySecureImage() throws Exception {
        TestApp.launch();
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/shot.png");
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "photo".getBytes(StandardCharsets.UTF_8));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to API 15, below Jelly Bean, only for the broadcasts. It is restored
        // in finally because the static field would otherwise carry into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
        try {
            // a scanned camera photo is no screenshot and stays as it is
            broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)));
            // Only the file under Pictures/Screenshots is handled as a screenshot, and code 1061
            // must follow it.
            broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(shot)));
            assertTrue(TestApp.awaitMessage(1061));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(text(com.samsung.cic.R.string.capture_msg_22), ShadowToast.getTextOfLatestToast());
        byte[] png = Files.readAllBytes(shot.toPath());
        // A PNG file begins with byte 0x89 followed by the letters PNG, so bytes 1 to 3 show the
        // screenshot's text was replaced by a PNG image. The camera photo keeps its content.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertEquals("photo", new String(Files.readAllBytes(photo.toPath()), StandardCharsets.UTF_8));
    }
}
