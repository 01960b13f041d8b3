/*
 * Watches media-scanner broadcasts for file URIs and, on releases below Jelly Bean, replaces a
 * newly scanned image in a screenshots folder on external storage with the bundled
 * secure_portrait.png. register stores the context, handler and window, and adds FLAG_SECURE to
 * the window when WindowSecurity.isSecureFlagEnabled() returns true; unregister reverses the
 * registration. onReceive filters the path and hands the file work to a background thread. That
 * thread rescans storage and posts 1061 to the handler when the original image was deleted.
 * Progress and failures go to the shared error log.
 */
package com.alletro.safer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screenshot monitoring broadcast receiver
 */
final class ScreenshotReceiver extends BroadcastReceiver {

    /**
     * Null until register and again after a clean unregister. onReceive logs through this field,
     * while its worker thread uses the broadcast's own context.
     */
    Context context = null;
    /**
     * Receives 1061 from the worker thread after a screenshot is replaced.
     */
    Handler handler = null;
    /**
     * Holds the stripped path from the last broadcast that got past the length check.
     */
    String imagePath = null;
    /**
     * Kept so register can set FLAG_SECURE; unregister clears it only when the secure flag is
     * enabled.
     */
    private Window window = null;
    private boolean registered = false;

    /**
     * Unregister from the context.
     */
    final void unregister() {
        // Records whether unregisterReceiver threw. In that case registered keeps its old value
        // and context stays set.
        boolean exceptionFlag = false;
        try {
            this.context.unregisterReceiver(this);
            this.context = null;
            this.handler = null;
        } catch (IllegalArgumentException e) {
            exceptionFlag = true;
            ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "MonitorScreenCaptureKey:close IllegalArgumentException:" + e.getMessage());
        }
        try {
            if (WindowSecurity.isSecureFlagEnabled()) {
                this.window = null;
            }
            if (exceptionFlag == false) {
                // Unregister successfully
                this.registered = false;
            }
        } catch (Exception e) {
            // Any exception from the flag check forces registered to false.
            this.registered = false;
        }
    }

    /**
     * Register this broadcast receiver to the specific context.
     *
     * @param c     context
     * @param h     handler
     * @param win   window
     * @return      true if registered successfully, or false if failed
     */
    final boolean register(Context c, Handler h, Window win) {
        if (c == null || h == null) {
            return false;
        }
        // A missing window also fails registration, since the FLAG_SECURE step needs it.
        if (win == null) {
            return false;
        }
        try {
            // Registering again with the same context reports success without a second
            // registerReceiver call.
            if (this.context == c) {
                return true;
            }
            // A receiver already registered with a different context refuses, so unregister must
            // come first.
            if (this.registered == false) {
                this.context = c;
                this.handler = h;
                this.window = win;

                IntentFilter screenshotFilter = new IntentFilter();
                screenshotFilter.addAction(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                screenshotFilter.addDataScheme("file");
                screenshotFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

                // A null return only means no sticky broadcast was pending; it is logged, not
                // treated as failure.
                Intent intent = this.context.registerReceiver(this, screenshotFilter);

                if (intent == null) {
                    ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "CaptureKey Not Sticky intent");
                }
                if (WindowSecurity.isSecureFlagEnabled()) {
                    this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                this.registered = true;
                return true;
            } else {
            	return false;
            }
        } catch (Exception e) {
            // Any failure here, including from addFlags, leaves the receiver marked unregistered
            // even if registerReceiver had already succeeded.
            this.registered = false;
            return false;
        }
    }

    /**
     * Check whether the receiver is registered or not.
     *
     * @return  true indicating the receiver is registered, or false otherwise
     */
    final boolean isRegistered() {
        return this.registered;
    }

    /**
     * Check whether the file lies inside the external storage directory.
     *
     * @param file  the file to check
     * @return      true if the file is inside the external storage directory, or false otherwise
     */
    private static boolean isInExternalStorage(File file) {
        try {
            // Both paths are made canonical so symlinks and .. segments resolve before the
            // comparison. The added separator stops a sibling such as /storage/emulated/01 from
            // matching the base /storage/emulated/0, and the base itself does not match.
            String base = Environment.getExternalStorageDirectory().getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Broadcast receiving handler.
     *
     * @param context   the context to receive broadcast
     * @param intent    the broadcast intent
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "receive screenshot broadcast");
        ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "Get Intent = " + intent.getAction());
        // The replacement runs only below Jelly Bean; on newer releases the broadcast is logged
        // and ignored.
        if (android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "GetAction ACTION_MEDIA_SCANNER_SCAN_FILE");
            // Uri.decode turns escapes such as %20 back into spaces so the path matches the file
            // on disk.
            String path = Uri.decode(intent.getData().toString());
            if (path != null && path.length() > 0){
                ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "blockScreenShot START");
                if (path != null && path.length() > 7) {
                    this.imagePath = path.substring(7); // strip "file://"
                    ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "image path : " + this.imagePath);
                    if (!isInExternalStorage(new File(this.imagePath))) {
                        ScreenCaptureMonitor.writeErrorLog(this.context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot \"Image not in external storage!!!\"");
                        return;
                    }
                    // only a file in a screenshots folder is a screenshot
                    if (!Environment.DIRECTORY_SCREENSHOTS.equalsIgnoreCase(new File(this.imagePath).getParentFile().getName())) {
                        return;
                    }
                    // registerReceiver was given no scheduler, so onReceive runs on the main
                    // thread; the delete and image encoding are moved off it.
                    new Thread() {
                        // the path of this broadcast, which a later one may replace in the field
                        private final String imagePath = ScreenshotReceiver.this.imagePath;

                        public final void run() {
                            boolean deleteSuccessful = false;
                            File file = new File(imagePath);
                            if (file.exists()) {
                                // The original is deleted first, then recreated empty and filled
                                // with the asset image, so the screenshot's file name now holds
                                // the placeholder picture.
                                deleteSuccessful = file.delete(); // delete image
                                // context here is onReceive's parameter, not the field, so an
                                // unregister that clears the field does not affect this thread.
                                AssetManager assetsManager = context.getResources().getAssets();
                                InputStream is = null;
                                FileOutputStream out = null;
                                try {
                                    ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "Image compress");
                                    file.createNewFile();
                                    is = assetsManager.open("secure_portrait.png");
                                    Bitmap image = BitmapFactory.decodeStream(is);
                                    out = new FileOutputStream(file);
                                    // PNG is lossless and ignores the quality value, so 100 only
                                    // fills the argument.
                                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                                } catch (FileNotFoundException e) {
                                    ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot FileNotFoundException: " + e.getMessage());
                                } catch (IOException e) {
                                    ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureKeyi:blockScreenShot IOException: " + e.getMessage());
                                } finally {
                                    // Each stream is closed in its own try, so a failure closing
                                    // one still lets the other close.
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (IOException e) {
                                            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureKeyi:blockScreenShot IOException: " + e.getMessage());
                                        }
                                    }
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureKeyi:blockScreenShot IOException: " + e.getMessage());
                                        }
                                    }
                                }

                                // The rescan and the 1061 message depend only on the original
                                // delete succeeding, even if writing the placeholder failed.
                                if (deleteSuccessful) {
                                    try {
                                        if (context != null) {
                                            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "screenshot protected");
                                            // KitKat and later get a scan request for the storage
                                            // root, and older releases get a media-mounted
                                            // broadcast for the same root. Both branches post 1061
                                            // afterwards, while a SecurityException from sending
                                            // skips the message and is logged.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                context.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                                                ScreenCaptureMonitor.postMessage(handler, 1061, null);
                                            } else {
                                                context.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                                                ScreenCaptureMonitor.postMessage(handler, 1061, null);
                                            }
                                        }
                                    } catch (SecurityException e) {
                                        ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot \"SecurityException!!!\"");
                                    }
                                } else {
                                    ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot \"Delete image fail!!!\"");
                                }
                            } else {
                                // A file that vanished before the thread ran is only logged, and
                                // nothing is posted.
                                ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "MonitorScreenCaptureKey:blockScreenShot \"Image not exist!!!\"");
                            }
                        }
                    }.start();
                }
            }
        }
    }
}
