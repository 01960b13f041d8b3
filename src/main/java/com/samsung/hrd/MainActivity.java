/*
 * Hosts the React Native component "hrd" and adds native behaviour around it. When
 * BuildConfig.SCREEN_CAPTURE_ENABLED is true, a ScreenCaptureHelper is started on create and
 * resume and paused on pause. onNewIntent opens a file in an external viewer: the action picks the
 * MIME type and the path comes from a "data" bundle. Configuration changes are sent out as a
 * broadcast.
 */
package com.samsung.hrd;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.facebook.react.ReactActivity;

import java.io.File;
import java.util.List;

public class MainActivity extends ReactActivity {
    /**
     * Stays null when capture handling is off, which is why onResume and onPause check it.
     */
    private ScreenCaptureHelper captureHelper;
    @Override
    protected String getMainComponentName() { return "hrd"; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BuildConfig.SCREEN_CAPTURE_ENABLED) {
            if (this.captureHelper == null) {
                this.captureHelper = new ScreenCaptureHelper(this );
            }
            // onResume follows onCreate, so start() runs twice on a cold launch.
            this.captureHelper.start();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();

        // Intents with an action are treated as viewer requests and are not stored with setIntent.
        if (action != null) {
            // An action matching none of the names below keeps this initial type, and the file is
            // still offered to viewers.
            String mimeType = "";

            if (action.equalsIgnoreCase("pdf_viewer")) {
                mimeType = "application/pdf";
            } else if (action.equalsIgnoreCase("ppt_viewer")) {
                mimeType = "application/vnd.ms-powerpoint";
            } else if (action.equalsIgnoreCase("image_viewer")) {
                mimeType = "image/*";
            } else if (action.equalsIgnoreCase("doc_viewer")) {
                mimeType = "application/msword";
            } else if (action.equalsIgnoreCase("hwp_viewer")) {
                mimeType = "application/vnd.hancom.hwp";
            } else if (action.equalsIgnoreCase("txt_viewer")) {
                mimeType = "text/*";
            }

            Bundle bundle = intent.getBundleExtra("data");
            // A missing bundle or file path ends handling without opening anything.
            if (bundle == null) return;

            String mediaFilePath = bundle.getString("filePath");

            if (mediaFilePath != null) {

                Intent implicitIntent = new Intent(Intent.ACTION_VIEW);
                implicitIntent.addCategory(Intent.CATEGORY_DEFAULT);

                Uri uri;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(mediaFilePath));
                    implicitIntent.setDataAndType(uri, mimeType);
                    List<ResolveInfo> resolvedIntentActivities =
                            getPackageManager().queryIntentActivities(implicitIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        String packageName = resolvedIntentInfo.activityInfo.packageName;
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                } else {
                    // Before API 24 a plain file URI is allowed.
                    uri = Uri.fromFile(new File(mediaFilePath));
                }

                try {
                    implicitIntent.setDataAndType(uri, mimeType);
                    implicitIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(implicitIntent);
                } catch (ActivityNotFoundException e) {
                    AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(this);
                    oAlertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    oAlertDialog.setMessage("파일을 열 수 있는 뷰어가 없습니다.");
                    oAlertDialog.show();
                }
            }

        } else {
            // Only intents without an action replace the activity's current intent.
            setIntent(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // FDPOrientationModule relays this broadcast to JavaScript as orientationDidChange
        Intent intent = new Intent("onConfigurationChanged");
        // Configuration is Parcelable, so it can be sent whole as an extra.
        intent.putExtra("newConfig", newConfig);
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        if (this.captureHelper != null) {
            // The helper is resumed before the framework's resume and paused before the
            // framework's pause.
            this.captureHelper.start();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (this.captureHelper != null) {
            this.captureHelper.pause();
        }
        super.onPause();
    }
}
