/*
 * Checks the app host from launch onward. Launching makes MainActivity the React context's current
 * activity, with every FDP module and the custom WebView manager registered. Viewer actions
 * delivered through onNewIntent become ACTION_VIEW intents with a content URI and a MIME type
 * chosen per action, and a missing viewer brings up an alert dialog. The WebView's custom-view
 * callbacks switch the window into immersive fullscreen and back again.
 */
package com.samsung.hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.samsung.hrd.fdp.webview.FDPCustomWebViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLaunchesMainActivityAndHostHoldsEveryFdpModule() {
        MainActivity activity = TestApp.launch().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        ReactApplicationContext reactContext = TestApp.reactContext();
        assertSame(activity, reactContext.getCurrentActivity());
        for (String name : new String[]{"FDPFilePickerModule", "FDPImagePickerModule", "FDPAppInfo", "FDPDeviceInfo",
                "FDPLogModule", "FDPReportModule", "FDPOrientation", "FDPSoftKeyModule"}) {
            // Each module is looked up by its registered name, the same string JavaScript uses to
            // reach it.
            assertNotNull(name, reactContext.getNativeModule(name));
        }
        assertNotNull(reactContext.getViewManager("FDPCustomWebView"));
    }

    /**
     * The viewer actions read the file path from a Bundle under the data extra, keyed filePath.
     */
    private static Intent viewerIntent(String action, File file) {
        Bundle data = new Bundle();
        data.putString("filePath", file.getPath());
        return new Intent(action).putExtra("data", data);
    }

    @Test
    public void viewerActionsOpenContentUriWithTheirMimeType() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        File doc = new File(Environment.getExternalStorageDirectory(), "Download/report.pdf");
        doc.getParentFile().mkdirs();
        // The file is created before the intents are sent. Its path under external storage maps to
        // the external_files root of the fileprovider authority in the expected URI.
        doc.createNewFile();
        String[][] actions = {{"pdf_viewer", "application/pdf"}, {"ppt_viewer", "application/vnd.ms-powerpoint"},
                {"image_viewer", "image/*"}, {"doc_viewer", "application/msword"},
                {"hwp_viewer", "application/vnd.hancom.hwp"}, {"txt_viewer", "text/*"}};
        for (String[] action : actions) {
            // newIntent drives onNewIntent on the running activity. Each action yields one started
            // ACTION_VIEW intent whose type is that action's MIME type, including the wildcard
            // types for images and text.
            controller.newIntent(viewerIntent(action[0], doc));
            Intent view = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(action[1], view.getType());
            assertEquals("content://com.samsung.cic.fileprovider/external_files/Download/report.pdf", view.getData().toString());
        }
    }

    @Test
    public void noViewerShowsDialog() {
        ActivityController<MainActivity> controller = TestApp.launch();
        // checkActivities(true) makes starting an intent that no activity resolves throw,
        // simulating a device with no app to open the file. The activity answers this with an
        // alert dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller.newIntent(viewerIntent("pdf_viewer", new File(Environment.getExternalStorageDirectory(), "a.pdf")));
        assertEquals("파일을 열 수 있는 뷰어가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void webViewVideoGoesFullScreenAndBack() {
        MainActivity activity = TestApp.launch().get();
        ReactApplicationContext reactContext = TestApp.reactContext();
        FDPCustomWebViewManager manager = (FDPCustomWebViewManager) reactContext.getViewManager("FDPCustomWebView");
        // createView installs the manager's WebChromeClient, whose custom-view callbacks handle
        // fullscreen video.
        WebView webView = manager.createView(new ThemedReactContext(reactContext, activity));
        manager.setUrl(webView, "https://mobile.app-server.example/video");
        assertEquals("https://mobile.app-server.example/video", shadowOf(webView).getLastLoadedUrl());

        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        // onShowCustomView wraps the video in a holder added straight to the decor view and
        // unlocks rotation to SENSOR. It also sets the hide-navigation, fullscreen and
        // sticky-immersive flags plus the window's FLAG_FULLSCREEN.
        client.onShowCustomView(video, () -> hidden[0] = true);
        View decor = activity.getWindow().getDecorView();
        View holder = (View) video.getParent();
        assertSame(decor, holder.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Hiding reverses each step: the holder becomes GONE, orientation returns to UNSPECIFIED
        // and both sets of flags are cleared. The callback passed to onShowCustomView is then
        // invoked.
        client.onHideCustomView();
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, decor.getSystemUiVisibility() & immersive);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(hidden[0]);
    }
}
