/*
 * Exercises each FDP native module through the same methods the React Native bridge calls, on the
 * module instances the host registered. Before every test a fresh MainActivity is launched, and
 * each test fetches its module by the name the module is registered under. Results are read from
 * the PromiseImpl passed in, as a value, a code or a rejection message. An event counts as sent to
 * JavaScript when the matching line appears at Info under the ReactNativeJS tag in ShadowLog.
 * Activity results are simulated by taking the next started intent from the shadow activity and
 * feeding a result back for that same intent.
 */
package com.lansabex.fdp.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.lansabex.fdp.rn.plugin.filepicker.modules.FDPFilePickerModule;
import com.lansabex.fdp.rn.plugin.imagepicker.modules.FDPImagePickerModule;
import com.lansabex.fdp.rn.plugin.info.modules.FDPAppInfoModule;
import com.lansabex.fdp.rn.plugin.info.modules.FDPDeviceInfoModules;
import com.lansabex.fdp.rn.plugin.log.modules.FDPLogModule;
import com.lansabex.fdp.rn.plugin.log.modules.FDPReportModule;
import com.lansabex.fdp.rn.plugin.orientation.modules.FDPOrientationModule;
import com.lansabex.fdp.rn.plugin.softkey.modules.FDPSoftKeyModule;
import com.reactnativecommunity.webview.events.TopMessageEvent;
import com.samsung.hrd.MainActivity;
import com.samsung.hrd.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebSettings;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The FDP native modules, called as the bridge calls them, on the modules the host created. */
@RunWith(RobolectricTestRunner.class)
public class FDPModulesTest {

    /**
     * Kept next to activity so tests can drive lifecycle events such as configuration changes;
     * both are replaced before every test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // TestApp.launch clears the capture-guard singleton and FileProvider's cached roots, so no
        // test sees state left by an earlier one, and it waits for message 3000 to be handled.
        controller = TestApp.launch();
        activity = controller.get();
    }

    /** Whether this line was written to the Android log at this priority. */
    private static boolean logged(String tag, int priority, String msg) {
        // A null tag matches any tag, the priority must match exactly rather than as a minimum,
        // and the message must equal msg in full, so a prefix or substring does not count.
        return ShadowLog.getLogs().stream().anyMatch(item -> (tag == null || tag.equals(item.tag)) && item.type == priority && item.msg.equals(msg));
    }

    /** Whether this event was sent to JavaScript. */
    private static boolean sentToJs(String event) {
        return logged("ReactNativeJS", Log.INFO, event);
    }

    /** A path as the bridge hands an array in from JavaScript. */
    private static WritableNativeArray path(String... names) {
        // Builds the native array type the bridge hands in for a JavaScript string array, so
        // modules that read a ReadableArray see the real type.
        WritableNativeArray array = new WritableNativeArray();
        for (String name : names) {
            array.pushString(name);
        }
        return array;
    }

    private Intent nextStarted() {
        // The shadow hands out queued start requests in order and removes each one it returns, so
        // each call yields the request from the latest picker call.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void filePickerResolvesOneFileSeveralFilesAndCancel() throws Exception {
        FDPFilePickerModule picker = TestApp.module("FDPFilePickerModule");
        WritableNativeMap filter = new WritableNativeMap();
        filter.putString("mimeType", "application/pdf");
        filter.putBoolean("allowMultiple", true);

        // Registers a fake MediaStore provider so that the inserted row gets a real content URI,
        // which the module can resolve to a file path.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "one.pdf");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/");
        // The row is put in the external files collection with the relative path Download/, which
        // places it under external storage's Download directory.
        Uri item = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        PromiseImpl one = new PromiseImpl();
        picker.openFilePicker(filter, one);
        // The picker starts a chooser. The real request, carrying the MIME type and the
        // multiple-selection flag from the filter map, is nested inside it as EXTRA_INTENT.
        Intent chooser = nextStarted();
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", request.getType());
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The result is delivered for the same chooser intent that was started, so the activity
        // routes it to the pending promise. A single data URI resolves with one path string.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(item));
        // the path MediaStore gives the item: Download/one-<number>.pdf on external storage
        String path = (String) one.getValue();
        assertTrue(path, path.startsWith(new File(Environment.getExternalStorageDirectory(), "Download/one").getPath()) && path.endsWith(".pdf"));

        PromiseImpl several = new PromiseImpl();
        picker.openFilePicker(filter, several);
        ClipData clip = ClipData.newRawUri(null, Uri.parse("file:///sdcard/a.pdf"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/b.pdf")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // With clip data holding two file URIs, the promise resolves with a list whose string form
        // holds both paths in clip order, without the file scheme.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, picked);
        assertEquals("[/sdcard/a.pdf, /sdcard/b.pdf]", several.getValue().toString());

        PromiseImpl canceled = new PromiseImpl();
        picker.openFilePicker(filter, canceled);
        // A canceled result with no data rejects with code -10003 rather than resolving with an
        // empty value.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals("-10003", canceled.getCode());
    }

    @Test
    public void imagePickerCameraAndSelect() {
        FDPImagePickerModule images = TestApp.module("FDPImagePickerModule");
        PromiseImpl camera = new PromiseImpl();
        images.openCameraDialog(camera);
        // The capture request's EXTRA_OUTPUT is a FileProvider URI under the app's fileprovider
        // authority. RESULT_OK with no data intent then resolves with a URI string naming that
        // same file, which must exist on disk.
        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.samsung.cic.fdp.fileprovider", output.getAuthority());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        File photo = new File(Uri.parse((String) camera.getValue()).getPath());
        assertTrue(photo.exists());
        assertEquals(output.getLastPathSegment(), photo.getName());

        PromiseImpl select = new PromiseImpl();
        images.openSelectDialog(select);
        // Picking from the gallery resolves with the plain filesystem path of the returned data
        // URI.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/b.jpg")));
        assertEquals("/sdcard/DCIM/b.jpg", select.getValue());
    }

    @Test
    public void appInfoHoldsBuildConfig() throws Exception {
        FDPAppInfoModule appInfo = TestApp.module("FDPAppInfo");
        // The build configuration is exposed as a single JSON string under the jsonString
        // constant. Fields are read as strings, so even SCREEN_CAPTURE_ENABLED compares as the
        // text true.
        JSONObject buildConfig = new JSONObject((String) appInfo.getConstants().get("jsonString"));
        assertEquals("com.samsung.cic", buildConfig.getString("APPLICATION_ID"));
        assertEquals("1.1.08", buildConfig.getString("VERSION_NAME"));
        assertEquals("true", buildConfig.getString("SCREEN_CAPTURE_ENABLED"));
    }

    @Test
    public void deviceInfoConstantsAndWebViewVersion() {
        FDPDeviceInfoModules deviceInfo = TestApp.module("FDPDeviceInfo");
        // Registers 1,000,000 total, 300,000 free and 250,000 available blocks. Total capacity is
        // total blocks times block size, and free storage comes from the available count
        // (250,000), not the free count, both as doubles.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 300000, 250000);
        Map<String, Object> constants = deviceInfo.getConstants();
        assertEquals(1000000.0 * ShadowStatFs.BLOCK_SIZE, constants.get("totalDiskCapacity"));
        assertEquals(250000.0 * ShadowStatFs.BLOCK_SIZE, constants.get("freeDiskStorage"));
        // Only the type is checked, since the address depends on the machine running the test.
        assertTrue(constants.get("ipAddressNetwork") instanceof String);

        // no WebView package: the version comes from the user agent, or the call rejects; no activity is needed
        TestApp.reactContext().setCurrentActivity(null);
        PromiseImpl noChrome = new PromiseImpl();
        deviceInfo.getWebViewVersion(noChrome);
        // The main looper is idled so that any work posted to the main thread runs before the
        // promise is read. With no WebView package and no default user agent set yet, the call
        // rejects with -10099.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-10099", noChrome.getCode());
        // With a default user agent set, the version comes from the browser version number
        // embedded in the agent string, 131.0.6778.39 here.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.6778.39 Mobile Safari/537.36");
        PromiseImpl fromAgent = new PromiseImpl();
        deviceInfo.getWebViewVersion(fromAgent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("131.0.6778.39", fromAgent.getValue());

        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "132.0.6834.79";
        // Once a WebView package is installed, its versionName is returned instead of the
        // user-agent version. This answer arrives without idling the looper.
        shadowOf(activity.getPackageManager()).installPackage(webView);
        PromiseImpl installed = new PromiseImpl();
        deviceInfo.getWebViewVersion(installed);
        assertEquals("132.0.6834.79", installed.getValue());
    }

    @Test
    public void logModuleWritesEachLevelAndRejectsOthers() {
        FDPLogModule log = TestApp.module("FDPLogModule");
        // on Android, levels under Info are written where the tag is set loggable
        ShadowLog.setLoggable("FDPLogModule", Log.VERBOSE);
        // The two arrays pair each level name the module accepts with its Android priority by
        // index. The error level is spelled Err.
        String[] levels = {"Verbose", "Debug", "Info", "Warn", "Err"};
        int[] priorities = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        for (int i = 0; i < levels.length; i++) {
            PromiseImpl script = new PromiseImpl();
            log.showScriptLog("script " + levels[i], levels[i], script);
            // Success resolves with a JSON string, code 0 and FDP_SUCCESS, rather than with a map.
            assertEquals("{\"code\":0,\"message\":\"FDP_SUCCESS\"}", script.getValue());
            final int priority = priorities[i];
            final String line = "] script " + levels[i];
            // showScriptLog writes a line that starts with [FDP:: and ends with ] followed by the
            // message, under any tag. The part in between is not checked.
            assertTrue(levels[i], ShadowLog.getLogs().stream().anyMatch(item -> item.type == priority && item.msg.startsWith("[FDP::") && item.msg.endsWith(line)));

            PromiseImpl back = new PromiseImpl();
            log.logback("back " + levels[i], levels[i], back);
            assertEquals("{\"code\":0,\"message\":\"FDP_SUCCESS\"}", back.getValue());
            // logback writes the bare message under the FDPLogModule tag, at the priority that
            // matches the level.
            assertTrue(levels[i], logged("FDPLogModule", priority, "back " + levels[i]));
        }
        PromiseImpl invalid = new PromiseImpl();
        log.showScriptLog("x", "Fatal", invalid);
        // An unknown level such as Fatal, like a null level below, rejects with code -10001,
        // carrying the JSON as the rejection message rather than as a value.
        assertEquals("{\"code\":-10001,\"message\":\"FDP_INVALID_ARGUMENT\"}", invalid.getMessage());
        PromiseImpl invalidBack = new PromiseImpl();
        log.logback("x", null, invalidBack);
        assertEquals("{\"code\":-10001,\"message\":\"FDP_INVALID_ARGUMENT\"}", invalidBack.getMessage());
    }

    @Test
    public void reportModuleSavesAndRemovesReports() throws Exception {
        FDPReportModule report = TestApp.module("FDPReportModule");
        // The dump directory constant is the app's external files directory followed by log.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.samsung.cic/files/log",
                report.getConstants().get("dumpSaveDir"));
        // the answers reach JavaScript only from synchronous methods
        for (Method method : FDPReportModule.class.getDeclaredMethods()) {
            ReactMethod bridged = method.getAnnotation(ReactMethod.class);
            // Methods without @ReactMethod are skipped. A bridged method passes if it returns void
            // or is marked blocking synchronous, which is how the string-returning report methods
            // below are exposed.
            assertTrue(method.getName(), bridged == null || method.getReturnType() == void.class || bridged.isBlockingSynchronousMethod());
        }
        // A path containing .. is rejected with -10001. A plain name resolves under the app's
        // internal files directory, so reports becomes filesDir/reports.
        assertEquals(-10001, new JSONObject(report.setDirectory(false, path("..", "x"))).getInt("code"));
        assertEquals(0, new JSONObject(report.setDirectory(false, path("reports"))).getInt("code"));
        File dir = new File(activity.getFilesDir(), "reports");

        // Three lines are logged: a Warn under ReactNativeJS, an Info under the same tag and an
        // Error under another tag. Saving with Warn and ReactNativeJS keeps only the first, so
        // filtering is by minimum level and exact tag.
        Log.w("ReactNativeJS", "report: at the level");
        Log.i("ReactNativeJS", "report: below the level");
        Log.e("OtherTag", "report: another tag");
        JSONObject saved = new JSONObject(report.saveReportByTag("a.txt", "Warn", "ReactNativeJS"));
        assertEquals(0, saved.getInt("code"));
        // extra carries the directory the report was written to.
        assertEquals(dir.getAbsolutePath(), saved.getString("extra"));
        String text = new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("-----"));
        // A report begins with a dashed header holding the app version name and code. The log
        // lines follow in the brief P/Tag: message form.
        assertTrue(text.contains("\nApplication Version Name: 1.1.08\nApplication Version Code: 14\n"));
        assertTrue(text.contains("W/ReactNativeJS: report: at the level\n"));
        assertFalse(text.contains("report: below the level"));
        assertFalse(text.contains("report: another tag"));
        // A null tag accepts every tag at Error or above, which is how b.txt picks up the OtherTag
        // line. An empty file name is rejected with -10001.
        assertEquals(0, new JSONObject(report.saveReportByTag("b.txt", "Err", null)).getInt("code"));
        assertEquals(-10001, new JSONObject(report.saveReportByTag("", "Warn", null)).getInt("code"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), StandardCharsets.UTF_8)
                .contains("E/OtherTag: report: another tag\n"));

        assertEquals(0, new JSONObject(report.removeReport("a.txt")).getInt("code"));
        assertFalse(new File(dir, "a.txt").exists());
        // Removing a file that is already gone reports -10099, not success. removeReportAll
        // empties the directory but leaves the directory itself in place.
        assertEquals(-10099, new JSONObject(report.removeReport("a.txt")).getInt("code"));
        assertEquals(0, new JSONObject(report.removeReportAll()).getInt("code"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void orientationConstantsGettersAndSetters() {
        FDPOrientationModule orientation = TestApp.module("FDPOrientation");
        // The constants mirror ActivityInfo values by name, so JavaScript can pass them back into
        // setRequestedOrientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, orientation.getConstants().get("SCREEN_ORIENTATION_SENSOR_LANDSCAPE"));

        // The boolean selects the reverse variant: true on the landscape setter gives
        // REVERSE_LANDSCAPE, and false on the portrait setter gives plain PORTRAIT.
        orientation.setOrientationLandscape(true, new PromiseImpl());
        PromiseImpl requested = new PromiseImpl();
        orientation.getRequestedOrientation(requested);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, requested.getValue());
        orientation.setOrientationPortrait(false, new PromiseImpl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        orientation.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR, new PromiseImpl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        // Removing the request sets UNSPECIFIED, which leaves orientation to the system.
        orientation.removeRequestedOrientation(new PromiseImpl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        PromiseImpl current = new PromiseImpl();
        // getOrientation reads the current configuration, not the requested value, so it answers
        // portrait here despite the requests above.
        orientation.getOrientation(current);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, current.getValue());

        // with no activity each call still answers
        TestApp.reactContext().setCurrentActivity(null);
        PromiseImpl[] calls = {new PromiseImpl(), new PromiseImpl(), new PromiseImpl(), new PromiseImpl(), new PromiseImpl()};
        orientation.getRequestedOrientation(calls[0]);
        orientation.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR, calls[1]);
        orientation.removeRequestedOrientation(calls[2]);
        orientation.setOrientationLandscape(false, calls[3]);
        orientation.setOrientationPortrait(false, calls[4]);
        for (PromiseImpl call : calls) {
            // Each call rejects with -10099 rather than throwing or leaving its promise unsettled.
            assertEquals("-10099", call.getCode());
        }
    }

    @Test
    public void configurationChangeSendsOrientationDidChange() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change reaches the orientation module, and orientationDidChange with
        // LANDSCAPE appears once the main looper has been idled.
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sentToJs("emit [orientationDidChange, {orientation=LANDSCAPE}]"));
        // a broadcast without the configuration is ignored
        activity.sendBroadcast(new Intent("onConfigurationChanged"));
        // There is no assertion after this idle, so this part passes as long as handling the
        // broadcast throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void softKeyConstantsVisibilityAndEvents() {
        FDPSoftKeyModule softKey = TestApp.module("FDPSoftKeyModule");
        Map<String, Object> constants = softKey.getConstants();
        assertTrue(constants.get("hasSoftKey") instanceof Boolean);
        // softKeyHeight is 0 here, so every soft-key event below carries 0.
        assertEquals(0, constants.get("softKeyHeight"));

        View decor = activity.getWindow().getDecorView();
        // The decor view's system UI listener turns the HIDE_NAVIGATION flag into onSoftKeyHidden
        // and a cleared flag into onSoftKeyShown. isSoftKeyVisible follows the latest change.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertTrue(sentToJs("emit [onSoftKeyHidden, {softKeyHeight=0}]"));
        PromiseImpl hidden = new PromiseImpl();
        softKey.isSoftKeyVisible(hidden);
        assertEquals(false, hidden.getValue());

        decor.dispatchSystemUiVisibilityChanged(0);
        assertTrue(sentToJs("emit [onSoftKeyShown, {softKeyHeight=0}]"));
        PromiseImpl shown = new PromiseImpl();
        softKey.isSoftKeyVisible(shown);
        assertEquals(true, shown.getValue());

        // hidden along with the status bar, as full-screen pages do
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        PromiseImpl hiddenAgain = new PromiseImpl();
        softKey.isSoftKeyVisible(hiddenAgain);
        assertEquals(false, hiddenAgain.getValue());
    }

    @Test
    public void webViewMessageEventSendsTopMessage() {
        // Dispatching a TopMessageEvent for view tag 7 through RCTEventEmitter shows up as
        // receiveEvent with the topMessage name and the text under data.
        new TopMessageEvent(7, "hello").dispatch(TestApp.reactContext().getJSModule(RCTEventEmitter.class));
        assertTrue(sentToJs("receiveEvent [7, topMessage, {data=hello}]"));
    }
}
