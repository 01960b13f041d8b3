/*
 * Shields one Android activity's screen from capture and marks it with a watermark. It stacks a
 * full-screen cover image and a tiled watermark overlay on top of the content. It registers
 * listeners for screenshots, Wi-Fi, USB power, mirroring and Bluetooth, and shows the cover while
 * any consulted listener reports an active condition. getInstance builds one shared instance,
 * checks the host package, stops on emulators or rooted devices, loads the local config.json, then
 * fetches an XML list on one thread while a second thread waits for it, merges the lists and
 * writes MCS_config. Listeners report through SaferHandler, which updates visibility and forwards
 * most codes to the host's handler; the host drives start and stop through onLifecycleEvent.
 */
package com.alletro.safer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instances come only from getInstance because the constructor is private; the static field holds
 * the one shared instance.
 */
public final class CaptureSafer
{

    /**
     * The two events onLifecycleEvent acts on; a null event matches neither branch and does
     * nothing.
     */
    public enum LifecycleEvent
    {
        APP_RESUME,
        APP_PAUSE
        
    }
    /**
     * Features that restoreFeatures can turn on and record in enabledFeatures; SAFER_WATERMARK
     * shows views instead of registering a listener.
     */
    public enum SaferFeature
    {
        SAFER_WIFI,
        SAFER_USB,
        SAFER_MIRRORING,
        SAFER_BLUETOOTH,
        SAFER_WATERMARK
    }

    /**
     * getInstance reads this outside the lock, so volatile makes a published instance visible to
     * other threads.
     */
    private static volatile CaptureSafer instance;
    /**
     * isRunning needs both flags. ready is set once the emulator and root checks pass, and again
     * on message 3000. active follows the screen-guard registration result and is cleared on
     * pause.
     */
    private boolean ready = false;
    private boolean active = false;
    private Activity activity = null;
    /**
     * Always the same object as activity; isInitialized requires it to be non-null.
     */
    Context context = null;
    private Handler handler = null;

    private ImageView watermarkView = null;
    private WifiFeature wifiFeature = null;
    private PowerPlugReceiver usbFeature = null;
    private MirroringFeature mirroringFeature = null;
    private MirroringHelper mirroringHelper = null;
    private ScreenshotReceiver screenGuard = null;
    private ScreenCaptureMonitor deviceMonitor = null;
    private BluetoothFeature bluetoothFeature = null;
    /**
     * Reset to empty by the constructor and by reinitialize; restoreFeatures adds one entry for
     * each feature it starts.
     */
    private EnumSet<SaferFeature> enabledFeatures = null;

    /**
     * Read from the mcs_config_url key of config.json. fetchConfig stores parsed values only when
     * its argument equals this field.
     */
    String configUrl = null;
    /**
     * False when DeviceChecker.isRestricted; getInstance then skips initialization, and
     * reinitialize only makes the cover visible.
     */
    private boolean checkPassed = true;
    /**
     * True means the host package matched one of the constructor's checks; false leads to code
     * 1077 and the delayed process kill.
     */
    private boolean blocked = false;
    /**
     * Text of the last version element seen by fetchConfig, with whitespace removed.
     */
    String version = null;

    /**
     * wifiSsids and packageNames collect raw results from fetchConfig. The waiter thread merges
     * them into wifiWhitelist and appBlacklist without duplicates, and those two lists are written
     * to MCS_config.
     */
    ArrayList<String> wifiSsids = null;
    ArrayList<String> packageNames = null;
    ArrayList<String> wifiWhitelist = null;
    ArrayList<String> appBlacklist = null;
    // -1 until the remote config fetch has finished, then 1 on success or 0
    volatile int configStatus = -1;
    private boolean debugMode = false;

    /**
     * Cover images loaded from assets, or 1x1 black bitmaps when either file is missing;
     * setupViews picks one by the orientation at the time it runs.
     */
    private Bitmap landscapeImage = null;
    private Bitmap portraitImage = null;

    /**
     * Created by the field initializer with Handler's no-argument constructor, so it binds to the
     * Looper of the thread constructing the instance and runs its messages there.
     */
    SaferHandler messageHandler = new SaferHandler(this);

    /**
     * Tile drawn by drawWatermark, or null after empty text; setupViews reuses it when present
     * instead of drawing the default text again.
     */
    private Bitmap watermarkBitmap = null;
    /**
     * Full-screen view carrying the tiled watermark as its background. It is added before
     * watermarkView, so the cover image draws above it.
     */
    private ImageView overlayView = null;

    private CaptureSafer(Activity activity, Handler handler, boolean debugMode) {
        this.activity = activity;
        this.context = activity;
        this.handler = handler;
        this.debugMode = debugMode;
        this.enabledFeatures = EnumSet.noneOf(SaferFeature.class);

        // the host app must be on this list, otherwise the process is killed
        String packageName = context.getPackageName();
        // Base64 forms of package names, compared with the encoded host package at the check
        // further down.
        ArrayList<String> appSignature = new ArrayList<String>();

        appSignature.add("Y29tLm1hcmthbnkuYXBw");
        appSignature.add("Y29tLm1hcmthbnkuc2VjdXJlcGRmdmlld2Vy");
        appSignature.add("a3Iub3Iubmhpcy5teWhlYWx0aGJhbms=");
        appSignature.add("a3Iub3Iubmhpcy5mb2xsb3dVcENhcmU=");
        appSignature.add("ZG9jdmlldy5rc3N0YW5kYXJkLmtzZG9jdmlldw==");
        appSignature.add("a3IuZ28uaXJvcw==");
        appSignature.add("a3IuZ28ua2NzLm1vYmlsZS5wdWJsaWM=");
        appSignature.add("a3IuZ28ua2NzLm1vYmlsZS5jaXJjZGNscg==");
        appSignature.add("a3IuZ28ua2NzLm1vYmlsZS5zbWdsZGNscg==");
        appSignature.add("a3IuZ28ua2NzLm1vYmlsZS5jaXJjaW52Zw==");
        appSignature.add("a3IuZ28ua2NzLm1vYmlsZS5mbGRhZG0=");
        appSignature.add("a3IuY28uanVpcy5hbmRyb2lkLmhvbWV0ZXg=");
        appSignature.add("a3IuZ28ubnRzLmFuZHJvaWQy");
        appSignature.add("a3IuZ28ubnRzLmFuZHJvaWQ=");
        appSignature.add("Y29tLnNjaWMzLmNpdy5zbHA=");
        appSignature.add("bmV0LmVkdXR0by5tb2JpbGUy");
        // A host whose package name contains this text also counts as recognized, whether or not
        // its encoded form is in the list.
        if (packageName != null && packageName.contains("com.clienta.portal")) {
            blocked = true;
        }
        appSignature.add("Y29tLmFjdW9uc2F2aW5nc2JhbmsuYWN1b25zYg==");
        appSignature.add("Y29tLnNhbXN1bmcuZmFtaWx5bmV0bWFsbA==");
        appSignature.add("Y29tLnNhbXN1bmcuc29scG9wbWFsbA==");
        appSignature.add("a3IuZ28uc2VvdWwubW9iaWxlc2VvdWxqb2I=");
        appSignature.add("Y29tLmhpZ2hvbmUuaGlnaG9uZXJlc29ydA==");
        appSignature.add("Y29tLm1ldGxpZmUua29yZWEuaW50ZXJuYWwubWV0ZG8uYW5kcm9pZA==");
        appSignature.add("Y29tLnNraHkubGltZS5ncm91cHdhcmU=");
        appSignature.add("Y29tLnNraHkubGltZS5ncm91cHdhcmVfdA==");
        appSignature.add("Y29tLnNraHkubGltZS5hcHByb3ZhbA==");
        appSignature.add("Y29tLnNraHkubGltZS5hcHByb3ZhbF90");
        appSignature.add("Y29tLnNraHkuY29tbW9uLmZ0dw==");
        appSignature.add("Y29tLnNraHkuY29tbW9uLmZ0d190");
        appSignature.add("Y29tLnNoaWxsYWR1dHlmcmVl");
        appSignature.add("Y29tLnNoaWxsYWRmcy5zaGlsbGFDbk1vYmlsZQ==");
        appSignature.add("Y29tLnNoaWxsYWRmcy50Z3M=");
        appSignature.add("Y29tLnNoaWxsYWRmcy5oZGM=");
        appSignature.add("Y29tLnNib2JkLmhkYw==");
        appSignature.add("Y29tLm1ldGxpZmUua29yZWEuaW50ZXJuYWwucXVpY2t3aW4uYW5kcm9pZA==");
        appSignature.add("Y29tLm1ldGxpZmUua29yZWEuaW50ZXJuYWwubWV0ZG8uYW5kcm9pZA==");
        appSignature.add("Y29tLmNvdmltZG0ud29uaWs=");
        appSignature.add("Y29tLmxndXBsdXMuc2FsZXNwZXJm");
        appSignature.add("Y29tLmxndXBsdXMudWNybQ==");
        appSignature.add("Y29tLnNhbXN1bmcuaHJk");
        appSignature.add("Y29tLnNhbXN1bmcuY2lj");
        appSignature.add("Y29tLnNhbXN1bmcuaHJkLmRldg==");
        appSignature.add("Y29tLnNhbXN1bmcuaHJkLnN0Zw==");
        appSignature.add("Y29tLnNhbXN1bmcuaHJkLnRlc3Q=");

        if (packageName != null && (packageName.contains("com.clientb.alpha") || packageName.contains("com.clientb.beta"))) {
            blocked = true;
        }

        // NO_WRAP leaves no trailing newline, so the encoding can equal a stored entry exactly.
        // ArrayList.contains compares whole strings, so a partial package name does not match.
        if (packageName != null && appSignature.contains(Base64.encodeToString(packageName.getBytes(), Base64.NO_WRAP))) {
            blocked = true;
        }

        // For an unrecognized host, code 1077 goes to the host handler, then a background thread
        // sleeps 5 seconds and kills the current process. Construction carries on in the meantime.
        if (blocked == false) {
            ScreenCaptureMonitor.postMessage(this.handler, 1077, null);

            final Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            thread.start();
        }

        // Both images come from assets. A failure opening either one switches both to the black
        // fallback.
        AssetManager mngr = context.getResources().getAssets();
        InputStream fisL = null, fisP = null;
        boolean cannotFindFile = false;

        try {
            // If the landscape file opens but the portrait file does not, fisL is already open;
            // the else branch in finally closes it.
            fisL = mngr.open("secure_landscape.png");
            fisP = mngr.open("secure_portrait.png");
        } catch (IOException e) {
            cannotFindFile = true;
            ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), ":SAFER:SAFER (There is no \"secure image file\" file in Asset) " + e.getMessage());
            ScreenCaptureMonitor.postMessage(this.handler, 3005, null);
        } finally {
            // Decoding happens in finally and only when both opens succeeded, so neither stream is
            // null here.
            if (cannotFindFile == false) {
                landscapeImage = BitmapFactory.decodeStream(fisL);
                portraitImage = BitmapFactory.decodeStream(fisP);
                try {
                    fisL.close();
                    fisP.close();
                } catch (IOException e) {
                    ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), ":SAFER:SAFER (InputStream close failed) " + e.getMessage());
                }
            } else {
                if (fisL != null) {
                    try {
                        fisL.close();
                    } catch (IOException e) {
                        ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), ":SAFER:SAFER (InputStream close failed) " + e.getMessage());
                    }
                }
                // The fallback is a 1x1 black pixel; FIT_XY in setupViews stretches it into a
                // full-screen black cover.
                landscapeImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                portraitImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(landscapeImage);
                canvas.drawColor(Color.BLACK);
                canvas.save();

                Canvas canvas2 = new Canvas(portraitImage);
                canvas2.drawColor(Color.BLACK);
                canvas2.save();
            }
        }

        // Must run after the images are set, because it picks one by orientation and attaches both
        // views to the activity.
        setupViews();

        ready = false;
        active = false;

        // A restricted device sets checkPassed false and reports 1073; getInstance then skips all
        // further initialization.
        if (DeviceChecker.isRestricted()) {
            checkPassed = false;
            ScreenCaptureMonitor.postMessage(this.handler, 1073, null);
        } else {
            checkPassed = true;
        }
        // The cover starts visible, overriding setupViews' INVISIBLE. It is hidden later by
        // message 3000, by reinitialize, or by updateVisibility.
        watermarkView.setVisibility(View.VISIBLE);
    }

    /**
     * The first call constructs and, if allowed, initializes the shared instance. Later calls
     * rebind it to the given activity and handler. The same instance is returned in both cases.
     */
    public static CaptureSafer getInstance(Activity activity, Handler handler, boolean debugMode) {
    	Log.i("MCS-A", "Start instance creation...");
    	CaptureSafer.getVersion();
        if (CaptureSafer.instance == null)
        {
            synchronized (CaptureSafer.class)
            {
                final CaptureSafer result = new CaptureSafer(activity, handler, debugMode);
                CaptureSafer.instance = result;

                // Initialization runs only for a recognized host on a device that passed the
                // restriction check. Otherwise ready stays false and onLifecycleEvent ignores
                // every event.
                if (result.checkPassed && result.blocked)
                {
                    Log.i("MCS-A", "Start instance initialization...");
                    result.wifiWhitelist = new ArrayList<String>();
                    result.wifiSsids = new ArrayList<String>();
                    result.packageNames = new ArrayList<String>();
                    result.appBlacklist = new ArrayList<String>();
                    result.configStatus = -1;

        			try {
        				InputStream asset;
                    	// The buffer is sized from available() and filled by one read, then
                    	// decoded with the platform default charset.
                    	asset = result.context.getResources().getAssets().open("config.json");
            			int size = asset.available();
                        byte[] buffer = new byte[size];
                        asset.read(buffer);
                        asset.close();
                        String json = new String(buffer);
                        
        				JSONObject jObject = new JSONObject(json);
        				// getString throws JSONException when the key is missing. configUrl then
        				// stays null, no blacklist entries are read, and fetchConfig later returns
        				// 0 at once.
        				result.configUrl = jObject.getString("mcs_config_url");
                        JSONArray jArray = jObject.getJSONArray("determined_app_blacklist");
                        for (int i=0, len=jArray.length(); i<len; i++){
                        	result.appBlacklist.add(jArray.getString(i));
                        }
        			} catch (IOException e) {
        				ScreenCaptureMonitor.writeErrorLog(result.context.getPackageName(), "SAFER:init IOException: " + e.getMessage() );
        			} catch (JSONException e) {
        				ScreenCaptureMonitor.writeErrorLog(result.context.getPackageName(), "SAFER:init JSONException: " + e.getMessage() );
        			}

			        // Waiter thread: it merges the fetched lists, persists them and posts 3000
			        // once the network thread reports a result.
			        final Thread configFileToInternalStorage = new Thread() {
						public void run() {

			        		// This thread polls every 100 ms until the network thread stores 1 or
			        		// 0. While fetchConfig is still running, the merge, file write
			        		// and message 3000 below do not happen.
			        		while(result.configStatus == -1) {
			        			try {
		                  			synchronized (this) {
			        					wait(100);
		                  			}
			        			} catch (InterruptedException e) {
			        				ScreenCaptureMonitor.writeErrorLog(result.context.getPackageName(), ":SAFER:init InterruptedException: " + e.getMessage() );
			        			}
			        		}

			        		// The merge happens only after a successful fetch, and contains skips
			        		// duplicates. For example, fetched SSIDs [A, A] into an empty
			        		// whitelist give [A].
			        		if (result.configStatus == 1) {
			        			getVersion().equals(result.version);
			        			for (String ssid : result.wifiSsids) {
			        				if (!result.wifiWhitelist.contains(ssid)) {
			        					result.wifiWhitelist.add(ssid);
			        				}
			        			}

			        			for (String appName : result.packageNames) {
			        				if (!result.appBlacklist.contains(appName)) {
			        					result.appBlacklist.add(appName);
			        				}
			        			}
			        		}

		            		// Checks whether MCS_config already exists among the app's private
		            		// files.
		            		String[] fileArr;
		            		fileArr = result.context.fileList();
		            		boolean isExistFile = false;
		            		for(int i=0; i<fileArr.length; i++) {
		            			if(fileArr[i].equals("MCS_config")) { isExistFile = true; break; }
		            		}
		            		Log.d("configcheck", "isExistFile=="+isExistFile);
		            		// The file is written when none exists yet or the fetch succeeded.
		            		// After a failed fetch, an existing file is kept unchanged.
		            		if (!isExistFile || result.configStatus == 1) {
				        		FileOutputStream fos = null;
				        		String filesDir = result.context.getFilesDir().getAbsolutePath();
				        		File f = new File(filesDir);
				        		if(!f.exists()) f.mkdirs();
				        		File file = new File(filesDir + "/MCS_config");

				            	try {
				            		fos = new FileOutputStream(file);
									JSONArray appNameArray = new JSONArray(result.appBlacklist);
									JSONArray wifiSsidArray = new JSONArray(result.wifiWhitelist);

									// The file holds two JSON objects written back to back, for
									// example {"app_blacklist":["x"]}{"wifi_whitelist":[]}, not
									// one JSON document.
									String appNameLabel = "{\"app_blacklist\":";
									appNameLabel += appNameArray.toString();
									appNameLabel += "}";
									String wifiSsidLabel = "{\"wifi_whitelist\":";
									wifiSsidLabel += wifiSsidArray.toString();
									wifiSsidLabel += "}";
				            				
				            		fos.write(appNameLabel.getBytes());
				            		fos.write(wifiSsidLabel.getBytes());
				            	} catch (FileNotFoundException e) {
				            		ScreenCaptureMonitor.writeErrorLog(result.context.getPackageName(), ":SAFER:configFileToInternalStorage FileNotFoundException: " + e.getMessage() );
				            	} catch (IOException e) {
				            		ScreenCaptureMonitor.writeErrorLog(result.context.getPackageName(), ":SAFER:configFileToInternalStorage IOException: " + e.getMessage() );
				            	} catch (NullPointerException e) {
				            		ScreenCaptureMonitor.writeErrorLog(result.context.getPackageName(), ":SAFER:configFileToInternalStorage NullPointerException: " + e.getMessage() );
				            	} finally {
				            		try {
				            			if (fos!=null) {
				            				fos.close();
				            			}
				            		} catch (IOException e) {
				            			ScreenCaptureMonitor.writeErrorLog(result.context.getPackageName(), ":SAFER:configFileToInternalStorage IOException(FileOutput close): " + e.getMessage() );
				            		}
				            	}
		            		}

							// Posted whether or not the file was written. SaferHandler then marks
							// the instance ready, hides the cover, posts 1071 and restores saved
							// features.
							ScreenCaptureMonitor.postMessage(result.messageHandler, 3000, null);
			        	}
			        };
			        
			        // Network thread: its 0 or 1 result, stored in configStatus, releases the
			        // waiter's polling loop.
			        final Thread startNetworkTask = new Thread() {
			        	public void run() {
							result.configStatus = result.fetchConfig(result.configUrl);
			        	}
			        };

			        // Heuristics on Build fields; any single match counts as an emulator and
			        // reports 1031.
			        boolean isEmulator = Build.FINGERPRINT.startsWith("generic")
		        		|| Build.FINGERPRINT.startsWith("unknown")
		        		|| Build.MODEL.contains("google_sdk")
		        		|| Build.MODEL.contains("Emulator")
		        		|| Build.MODEL.contains("Android SDK built for x86")
		        		|| Build.MANUFACTURER.contains("Genymotion")
		        		|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
		        		|| "google_sdk".equals(Build.PRODUCT);
			        	
			        boolean isDetected = isEmulator; 
			        if ( isDetected ) {
			        	ScreenCaptureMonitor.postMessage(result.handler, 1031, null);
			        }
			        else {
			        	// Root is checked only when no emulator was detected; a rooted device
			        	// reports 1032.
			        	if ( RootDetector.isRooted() ) {
			        		ScreenCaptureMonitor.postMessage(result.handler, 1032, null);
			        		isDetected= true;
			        	}
			        }
			        	
			        // Only a clean device sets ready. If the screen guard fails to register, 1062
			        // is posted, neither thread starts and message 3000 never arrives.
			        if ( isDetected == false) {
			        	result.ready = true;
			        	if (result.startScreenGuard()) {
			        		result.active = true;
			        		// The waiter polls configStatus, so it works whichever of the two
			        		// threads runs first.
			        		startNetworkTask.start();
			        		configFileToInternalStorage.start();
			        	} else {
			        		ScreenCaptureMonitor.postMessage(result.handler, 1062, null);
			        	}
			        }

                    Log.i("MCS-A", "Instance initialization ended.");
                }
            }
        }
        else
        {
            CaptureSafer.instance.reinitialize(activity, handler, debugMode);
        }
        
        Log.i("MCS-A", "Instance creation ended.");
        return CaptureSafer.instance;
    }

    /**
     * Returns a constant label; the call at the start of getInstance discards it.
     */
    public static String getVersion()
    {
        return "CaptureSAFER v1.2.35";
    }

    /**
     * Downloads an XML document from the given URL and returns 1 on reaching its end without
     * error, or 0 otherwise. Values are gathered only when the URL equals configUrl. A null or
     * empty URL, or a bare scheme, returns 0 without touching the network.
     */
    final int fetchConfig(String config)
    {
         if (config == null || config.isEmpty() || config.equals("http://") || config.equals("https://"))
            return 0;

        InputStream is = null;
        try
        {

			URLConnection conn = new URL( config ).openConnection();
			// Both connect and read timeouts are 1000 ms; a timeout surfaces as
			// SocketTimeoutException and is reported as 3002.
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(1000);
        	
            is = new BufferedInputStream( conn.getInputStream() );

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            // A null encoding lets the parser detect it from the document itself.
            parser.setInput(is, null);

            int eventType = parser.getEventType();

            boolean needToUpdateVersion = false;
            boolean needToUpdateSsid = false;
            boolean needToUpdatePackageName = false;

            // Parse loop: a start tag raises that element's flag, text is collected while the flag
            // is up, and the matching end tag lowers it.
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // compareTo returning 0 means an exact, case-sensitive match, so <Version>
                        // or <SSID> are ignored.
                        if (tagName.compareTo("version") == 0)
                            needToUpdateVersion = true;

                        if (tagName.compareTo("ssid") == 0)
                            needToUpdateSsid = true;

                        if (tagName.compareTo("packageName") == 0)
                            needToUpdatePackageName = true;

                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace is stripped before storing, so a text of " My Net " becomes
                        // "MyNet". Each text event under ssid or packageName appends one entry.
                        if (needToUpdateVersion && config.equals(configUrl))
                            version = parser.getText().replaceAll("\\p{Space}", "");

                        if (needToUpdateSsid && config.equals(configUrl))
                            wifiSsids.add(parser.getText().replaceAll("\\p{Space}", ""));

                        if (needToUpdatePackageName && config.equals(configUrl)) 
                        	packageNames.add(parser.getText().replaceAll("\\p{Space}", ""));

						break;
					case XmlPullParser.END_TAG:
						String endTagName = parser.getName();
                        if (endTagName.compareTo("version") == 0)
                            needToUpdateVersion = false;

                        if (endTagName.compareTo("ssid") == 0)
                            needToUpdateSsid = false;

                        if (endTagName.compareTo("packageName") == 0)
                            needToUpdatePackageName = false;

						break;
					// The first event, START_DOCUMENT, lands here, so each parse writes this log
					// line once.
					default:
						ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "startNetworkTask default");
						break;
				}
				eventType = parser.next();

			}

		} catch (XmlPullParserException e) {
			ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), ":SAFER:startNetworkTask(" + config + ") XmlPullParserException: " + e.getMessage() );
			ScreenCaptureMonitor.postMessage(messageHandler, 3004, null);
			return 0;
		} catch (SocketTimeoutException e) {
			ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), ":SAFER:startNetworkTask(" + config + ") SocketTimeoutException: " + e.getMessage() );
			ScreenCaptureMonitor.postMessage(messageHandler, 3002, null);
			return 0;
		} catch (MalformedURLException e) {
			ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), ":SAFER:startNetworkTask(" + config + ") MalformedURLException: " + e.getMessage() );
			ScreenCaptureMonitor.postMessage(messageHandler, 3003, null);
			return 0;
		} catch (IOException e) {
			ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), ":SAFER:startNetworkTask(" + config + ") IOException: " + e.getMessage() );
			ScreenCaptureMonitor.postMessage(messageHandler, 3001, null);
            return 0;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), ":SAFER:startNetworkTask(" + config + ") IOException: " + e.getMessage() );
            }
        }
        // A well-formed document with none of the three elements still returns 1 with no entries
        // added.
        return 1;
    }

    /**
     * Rebinds the shared instance to a new activity and handler, restarts the screen guard, and
     * reloads config.json into configUrl and appBlacklist.
     */
    private void reinitialize(Activity activity, Handler handler, boolean debugMode)
    {
        // A different activity gets freshly built views; the views added earlier stay in the
        // previous activity.
        if (!activity.equals(this.activity))
        {
            this.activity = activity;
            context = activity;
            setupViews();
        }

        if (!handler.equals(this.handler))
        {
            this.handler = handler;
        }

        this.debugMode = debugMode;

        // Features are cleared here and come back only through restoreFeatures.
        enabledFeatures = EnumSet.noneOf(SaferFeature.class);
        // When the guard registers and the instance is running, the cover is hidden and 1071 is
        // posted. If registration fails, the cover is shown and 1062 is posted.
        if (checkPassed) {
	        if (startScreenGuard())
	        {
	            active = true;
	        }
	        else
	        {
	            active = false;
                watermarkView.setVisibility(View.VISIBLE);
	            ScreenCaptureMonitor.postMessage(this.handler, 1062, null);
	        }
	        if (isRunning()) {
	    		watermarkView.setVisibility(View.INVISIBLE);
		        ScreenCaptureMonitor.postMessage(this.handler, 1071, null);
	        }
        } else {
            watermarkView.setVisibility(View.VISIBLE);
        }
        
        try {
        	// The list is still null when getInstance skipped initialization, so it is created
        	// before appending.
        	if (appBlacklist == null) appBlacklist = new ArrayList<String>();
        	InputStream asset;
        	asset = context.getResources().getAssets().open("config.json");
			int size = asset.available();
            byte[] buffer = new byte[size];
            asset.read(buffer);
            asset.close();
            String json = new String(buffer);
                
			JSONObject jObject = new JSONObject(json);
			configUrl = jObject.getString("mcs_config_url");
            JSONArray jArray = jObject.getJSONArray("determined_app_blacklist");
            for (int i=0, len=jArray.length(); i<len; i++){
            	appBlacklist.add(jArray.getString(i));
            }

		} catch (IOException e) {
			ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "SAFER:init IOException: " + e.getMessage() );
		} catch (JSONException e) {
			ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "SAFER:init JSONException: " + e.getMessage() );
		} catch (Exception e) {
			ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), "SAFER:init Exception: " + e.getMessage() );
        }
    }

    /**
     * Reports whether any consulted listener currently sees an active condition. The
     * non-short-circuit |= runs every check, including detectViolation. Bluetooth and the screen
     * guard are not consulted.
     */
    private boolean isFeatureActive()
    {
        boolean result = false;
        
        if (wifiFeature != null)
        {
        	result |= wifiFeature.isActive();
        }
        
        if (usbFeature != null)
        {
        	result |= usbFeature.isPluggedIn();
        }
        
        if (mirroringFeature != null)
        {
            result |= mirroringFeature.isActive();
        }
        
        if (mirroringHelper != null)
        {
            result |= mirroringHelper.isActive();
        }
        
        if (deviceMonitor != null)
        {
        	result |= deviceMonitor.detectViolation();
        }
        
        return result;
    }

    /**
     * Starts the device monitor only while running and initialized, creating it on first use;
     * onLifecycleEvent ignores the returned flag.
     */
    private boolean startDeviceMonitor()
    {
        boolean result = true;

        try {
	        if (isRunning())
	        {
	            if (isInitialized())
	            {
	                if (deviceMonitor == null)
	                {
	                	deviceMonitor = new ScreenCaptureMonitor(context);
	                }
	
	                if (deviceMonitor != null)
	                {
	                	result = deviceMonitor.start(context, messageHandler);
	                }
	                else
	                {
	                    result = false;
	                }
	            }
	            else
	            {
	                result = false;
	            }
	        }
	        else
	        {
	            result = false;
	        }
		} catch(Exception e) {
			e.getMessage();
		}

        return result;
    }

    /**
     * Only in debug mode while running, it restarts features whose flags are true in a private
     * preferences file named from a fixed prefix plus the host package. Order is Wi-Fi, Bluetooth,
     * mirroring, watermark, USB, and each start result is ignored.
     */
    private void restoreFeatures()
    {
    	if (isRunning() && this.debugMode)
    	{
    		String filename = "com.markany.capture_safer.started_functions." + context.getPackageName();
    		SharedPreferences settings =context.getSharedPreferences(filename, Context.MODE_PRIVATE);
    		if (settings.getBoolean("SAFER.WIFI_START", false))
    		{
    			startWifi();
    			enabledFeatures.add(SaferFeature.SAFER_WIFI);
    		}
    		
    		if (settings.getBoolean("SAFER.BLUETOOTH_START", false))
    		{
    			startBluetooth();
    			enabledFeatures.add(SaferFeature.SAFER_BLUETOOTH);
    		}
    		
    		if (settings.getBoolean("SAFER.MIRRORING_START", false))
    		{
    			startMirroring();
    			enabledFeatures.add(SaferFeature.SAFER_MIRRORING);
    		}
    		
    		if (settings.getBoolean("SAFER.WATERMARK_START", false))
    		{
    			showWatermark();
    			enabledFeatures.add(SaferFeature.SAFER_WATERMARK);
    		}
    		
    		if (settings.getBoolean("SAFER.USB_START", false))
    		{
    			startUsb();
    			enabledFeatures.add(SaferFeature.SAFER_USB);
    		}
    	}
    }
    
    /**
     * Unlike the other start methods, this needs only isInitialized, not isRunning, so getInstance
     * and reinitialize can call it before active is set. An already-registered guard returns true
     * without registering again.
     */
    private boolean startScreenGuard()
    {
        boolean result = true;

        try {
	        if (isInitialized())
	        {
	            if (screenGuard == null)
	            {
	            	screenGuard = new ScreenshotReceiver();
	            }
	
	            if (screenGuard != null)
	            {
	                if (!screenGuard.isRegistered())
	                {
	                    // The activity window goes to the receiver together with the internal
	                    // handler that receives its codes.
	                    result = screenGuard.register(context, messageHandler, activity.getWindow());
	                }
	            }
	            else
	            {
	                result = false;
	            }
	        }
	        else
	        {
	            result = false;
	        }
		} catch(Exception e) {
			e.getMessage();
		}

        return result;
    }

    /**
     * Registers the Wi-Fi listener while running. It is built once with the wifiWhitelist list
     * object and reused by later calls; returns true if it was already registered.
     */
    private boolean startWifi()
    {
        boolean result = true;

	        if (isRunning())
	        {
	            if (isInitialized())
	            {
	                if (wifiFeature == null)
	                {
	                	wifiFeature = new WifiFeature(wifiWhitelist);
	                }
	
	                if (wifiFeature != null)
	                {
	                    if (!wifiFeature.isRegistered())
	                    {
	                        result = wifiFeature.register(context, messageHandler);
	                    }
	                }
	                else
	                {
	                    result = false;
	                }
	            }
	            else
	            {
	                result = false;
	            }
	        }
	        else
	        {
	            result = false;
	        }

        return result;
    }

    /**
     * Unregisters but keeps the object, so the next startWifi reuses it.
     */
    private void stopWifi()
    {
        try {

            if (wifiFeature == null)
            {
                return;
            }

            if (wifiFeature.isRegistered())
            {
            	wifiFeature.unregister();
            }
        } catch(Exception e) {

        }
    }
    
    /**
     * Same pattern as startWifi for the power-plug receiver, whose isPluggedIn feeds
     * isFeatureActive.
     */
    private boolean startUsb()
    {
        boolean result = true;

	        if (isRunning())
	        {
	            if (isInitialized())
	            {
	                if (usbFeature == null)
	                {
	                	usbFeature = new PowerPlugReceiver();
	                }
	
	                if (usbFeature != null)
	                {
	                    if (!usbFeature.isRegistered())
	                    {
	                        result = usbFeature.register(context, messageHandler);
	                    }
	                }
	                else
	                {
	                    result = false;
	                }
	            }
	            else
	            {
	                result = false;
	            }
	        }
	        else
	        {
	            result = false;
	        }

        return result;
    }
    
    /**
     * Unregisters the power-plug receiver if registered and keeps it for reuse.
     */
    private void stopUsb()
    {
        try {

            if (usbFeature == null)
            {
                return;
            }

            if (usbFeature.isRegistered())
            {
            	usbFeature.unregister();
            }
        } catch(Exception e) {

        }
    }
    
    /**
     * Registers the mirroring listener and, where it can be constructed, the display helper. When
     * both register, the helper's result overwrites the first, so feature true and helper false
     * returns false.
     */
    private boolean startMirroring()
    {
        boolean result = true;
	        if (isRunning())
	        {
	            if (isInitialized())
	            {
	                if (mirroringFeature == null)
	                {
	                	mirroringFeature = new MirroringFeature();
	                }
	                
	            	boolean isDisplayManagerOK = true;
	                if (mirroringHelper == null)
	                {
	                	try {
	                		mirroringHelper = new MirroringHelper();
	                	} catch(UnsupportedClassVersionError e) {
		                	e.printStackTrace();
		                	isDisplayManagerOK = false;
	                	}
	                }
	
	                if (mirroringFeature != null && (!isDisplayManagerOK || mirroringHelper != null))
	                {
	                    if (!mirroringFeature.isRegistered())
	                    {
	                        result = mirroringFeature.register(context, messageHandler);
	                    }
	                    if (mirroringHelper != null && !mirroringHelper.isRegistered())
	                    {
	                        result = mirroringHelper.register(context, messageHandler);
	                    }
	                }
	                else
	                {
	                	mirroringFeature = null;
	                	mirroringHelper = null;
	                    result = false;
	                }
	            }
	            else
	            {
	                result = false;
	            }
	        }
	        else
	        {
	            result = false;
	        }
	    

        return result;
    }
    
    /**
     * Each listener is unregistered independently, so a null helper does not stop the feature from
     * being released.
     */
    private void stopMirroring()
    {
        try {

        	if (mirroringFeature != null && mirroringFeature.isRegistered())
            {
            	mirroringFeature.unregister();
            }
            if (mirroringHelper != null && mirroringHelper.isRegistered())
            {
            	mirroringHelper.unregister();
            }
        } catch(Exception e) {

        }
    }
    
    /**
     * Same pattern as startWifi for the Bluetooth listener.
     */
    private boolean startBluetooth()
    {
        boolean result = true;

	        if (isRunning())
	        {
	            if (isInitialized())
	            {
	                if (bluetoothFeature == null)
	                {
	                	bluetoothFeature = new BluetoothFeature();
	                }
	
	                if (bluetoothFeature != null)
	                {
	                    if (!bluetoothFeature.isRegistered())
	                    {
	                        result = bluetoothFeature.register(context, messageHandler);
	                    }
	                }
	                else
	                {
	                    result = false;
	                }
	            }
	            else
	            {
	                result = false;
	            }
	        }
	        else
	        {
	            result = false;
	        }

        return result;
    }
    
    /**
     * Unregisters the Bluetooth listener if registered and keeps it for reuse.
     */
    private void stopBluetooth()
    {
        try {

            if (bluetoothFeature == null)
            {
                return;
            }

            if (bluetoothFeature.isRegistered())
            {
            	bluetoothFeature.unregister();
            }
        } catch(Exception e) {

        }
    }

    /**
     * Makes both views visible and returns true in every case.
     */
    private boolean showWatermark()
    {
        boolean result = true;

    	if (overlayView != null)
    	{
            overlayView.setVisibility(View.VISIBLE);
    	}
    	
    	if (watermarkView != null)
    	{
    		watermarkView.setVisibility(View.VISIBLE);
    	}

        return result;
    }

    /**
     * Uses GONE rather than INVISIBLE; on pause both layers are removed from layout until
     * something sets them visible again.
     */
    private void hideWatermark()
    {

        try {

            if (overlayView != null)
            {
            	overlayView.setVisibility(View.GONE);
            }
            
            if (watermarkView != null)
        	{
            	watermarkView.setVisibility(View.GONE);
        	}
        } catch(Exception e) {

        }
    }

    /**
     * Every start method and SaferHandler require both the context and the host handler.
     */
    private boolean isInitialized()
    {
        return context != null && handler != null;
    }

    /**
     * Acts only while running: the cover shows when any consulted listener is active and is hidden
     * otherwise. SaferHandler calls this after each message it accepts.
     */
    private void updateVisibility() {
        if (isRunning()) {
        	if ( isFeatureActive() ) {
        		watermarkView.setVisibility(View.VISIBLE);
        	} else {
        		watermarkView.setVisibility(View.INVISIBLE);
        	}
        }
    }
    
    private boolean isRunning()
    {
        return this.ready && this.active;
    }
    
	/**
	 * Builds new views on each call and adds them over the activity content, overlay first so the
	 * cover draws on top. Both end INVISIBLE.
	 */
	private void setupViews() {

		watermarkView = new ImageView(activity);
		overlayView = new ImageView(activity);
		overlayView.setScaleType(ImageView.ScaleType.FIT_XY);
		overlayView.setClickable(false);
		overlayView.setFocusable(false);

		if (watermarkBitmap == null) {
			// With no tile yet, the default text is drawn, and drawWatermark applies the
			// background itself.
			setWatermarkText("EXAMPLECO");
		} else {
			applyWatermarkBackground();
		}

		// The image is fixed by the orientation at build time; nothing here swaps it after a
		// rotation.
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			watermarkView.setImageBitmap(landscapeImage);
		} else {
			watermarkView.setImageBitmap(portraitImage);
		}
		watermarkView.setScaleType(ImageView.ScaleType.FIT_XY);

		activity.addContentView(overlayView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		activity.addContentView(watermarkView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
        if (watermarkView != null) {
            watermarkView.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Applies the tile as a background repeated in both directions over the full-screen overlay.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void applyWatermarkBackground() {
		if ((watermarkBitmap != null) && (overlayView != null)) {
			
			BitmapDrawable result = new BitmapDrawable(null, watermarkBitmap);
			result.setTileModeX(Shader.TileMode.REPEAT);
			result.setTileModeY(Shader.TileMode.REPEAT);

			try {
				overlayView.setBackground(result);
			} catch (NoSuchMethodError e) {
				overlayView.setBackgroundDrawable(result);
			}
			
		}
	}
	
	/**
	 * The host calls this from its own resume and pause. Events are ignored until ready is set by
	 * a successful startup.
	 */
	public final void onLifecycleEvent(LifecycleEvent event)
	{
        if (!this.ready)
        {
        	return;
        }
        
		if (LifecycleEvent.APP_RESUME == event)
        {
            // active must be set before restoreFeatures, because restoreFeatures and the start
            // methods check isRunning.
            this.active = startScreenGuard();
            startDeviceMonitor();
            restoreFeatures();

            
            // For a verified device the cover is shown, then after 500 ms code 2000 goes to the
            // internal handler, which lets updateVisibility settle the final state. Otherwise the
            // views stay as pause left them until the next handled message.
            if (DeviceChecker.isVerified()) {
				watermarkView.setVisibility(View.VISIBLE);
				Thread refreshScreen = new Thread() {
					public void run() {
						try {
							sleep(500);
						} catch (InterruptedException e) {
							ScreenCaptureMonitor.writeErrorLog(context.getPackageName(), ":SAFER:refreshScreen() InterruptedException: " + e.getMessage());
						}
						ScreenCaptureMonitor.postMessage(messageHandler, 2000, null);
					}
				};

				refreshScreen.start();
			}
        }
        else if (LifecycleEvent.APP_PAUSE == event)
        {

            // Pause releases every listener, marks the monitor stopped, hides both layers and
            // unregisters the screen guard. Clearing active last makes later updateVisibility and
            // restoreFeatures calls do nothing until resume.
            stopWifi();

            stopUsb();

            stopMirroring();

            stopBluetooth();

            try {
                    if (deviceMonitor != null) {
                        if (deviceMonitor.isStarted()) {
                            deviceMonitor.markStopped();
                        }
                    }

            } catch(Exception e) {
            }

            hideWatermark();
			try
            {
                if (screenGuard != null)
                {
                    if (screenGuard.isRegistered())
                    {
                        screenGuard.unregister();
                    }
                }
            } catch(Exception e) {
            }
			this.active = false;
        
        }
	}
    
    /**
     * Default style is bold italic serif at 12 px, gray, with the overlay at half opacity.
     */
    public final void setWatermarkText(String watermark) {
		drawWatermark(watermark,
				Typeface.create("Serif", Typeface.BOLD_ITALIC), 12, Color.GRAY,
				0.5f);
	}
    
	/**
	 * Draws the text once, rotated, into a bitmap that is tiled as the overlay background; null or
	 * empty text clears the bitmap without touching a background already applied.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public final void drawWatermark(String watermark, Typeface typeface, int pixelSize, int colour, float opacity) {

		if ((watermark != null) && !watermark.isEmpty()) {

			// From Android O the size is tripled. With density 2, size 12 becomes 36 and the text
			// size is 72 px.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				pixelSize = pixelSize * 3;
			}

			int scaledDensity = 1;
			float density = context.getResources().getDisplayMetrics().density;
			float scaledSize =  (pixelSize * scaledDensity * density);

			// Opacity is applied to the whole overlay view, not to the paint. The float setAlpha
			// exists from API 11, with the int form as fallback.
			try {
				overlayView.setAlpha(opacity);
			} catch (NoSuchMethodError e) {
				overlayView.setAlpha((int) (opacity * 255));
			}

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTypeface(typeface);
			paint.setColor(colour);
			paint.setTextSize(scaledSize);

			paint.measureText(watermark);
			// Tile width is at least 250 plus 280, and height 150 more. For text 200 wide the tile
			// is 530 by 400.
			float compWidth = 250.0f;
			if (paint.measureText(watermark) > compWidth) { 
				compWidth = paint.measureText(watermark);
			}
			float adjComWidth = 280.0f;
			float adjComHeigth = 150.0f;

			watermarkBitmap = Bitmap.createBitmap((int) (compWidth + adjComWidth),
					(int) (compWidth + adjComHeigth), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(watermarkBitmap);

			Rect rect = new Rect();
			paint.getTextBounds(watermark, 0, watermark.length(), rect);
			// Continuing that example with text bounds 200 by 50: strLeft = (530-200)/10+30 = 63
			// and strTop = (400+50)/3 = 150.
			int strLeft = (watermarkBitmap.getWidth() - rect.width()) / 10 + 30;
			int strTop = (watermarkBitmap.getHeight() + rect.height()) / 3;
			
			// The canvas turns -30 degrees about the origin, so x is pushed left by strLeft times
			// density and y is raised to strTop + 200 + 3 × text size. With the numbers above, y
			// is 150 + 200 + 216 = 566.
			canvas.rotate(-30);
			canvas.drawText(watermark, -strLeft * density, strTop + 200 + scaledSize * 3.0f, paint);
			
			applyWatermarkBackground();

		} else {
			watermarkBitmap = null;
		}
	}
    


    /**
     * Receives codes from the listeners and the startup threads on the Looper it was created on,
     * and relays them to the host handler.
     */
    static final class SaferHandler extends Handler
    {
        /**
         * A weak reference: once the instance is collected, messages are dropped.
         */
        private WeakReference<CaptureSafer> saferRef;
        
        SaferHandler(CaptureSafer safer)
        {
            this.saferRef = new WeakReference<CaptureSafer>(safer);
        }
        
        @Override
        public final void handleMessage(Message msg)
        {
            CaptureSafer safer = this.saferRef.get();
            if (safer == null)
            {
                return;
            }
            // Messages arriving while the context or host handler is null are discarded without
            // any visibility update.
            if (safer.isInitialized())
            {
                boolean proc = true;
                // Listed codes are passed on unchanged, as is 2000. Code 3000 completes startup
                // and is consumed here; any other code is neither forwarded nor acted on apart
                // from the visibility update.
                if (msg.what == 1041 || msg.what == 1042 || msg.what == 1043 || msg.what == 1044
                        || msg.what == 1052 || msg.what == 1051 || msg.what == 1053
                        || msg.what == 1011 || msg.what == 1012
                        || msg.what == 1061 || msg.what == 1062
                        || msg.what == 1002 || msg.what == 1003 || msg.what == 1001
                        || msg.what == 1021 || msg.what == 1022
                        || msg.what == 3001 || msg.what == 3002 || msg.what == 3003 || msg.what == 3004
                        || msg.what == 3005) {
                	// forwarded unchanged to the host handler below
                } else if (msg.what == 3000){
	                safer.ready = true;
					safer.watermarkView.setVisibility(View.INVISIBLE);
					ScreenCaptureMonitor.postMessage(safer.handler, 1071, null);
					safer.restoreFeatures();
					proc = false;
                	
                } else if (msg.what == 2000){

                	// Toggles the cover through both states, ending INVISIBLE when nothing is
                	// active and VISIBLE otherwise. updateVisibility below then applies the
                	// running check.
                	if (safer.isFeatureActive() == false) {
						safer.watermarkView.setVisibility(View.VISIBLE);
						safer.watermarkView.setVisibility(View.INVISIBLE);
					} else {
						safer.watermarkView.setVisibility(View.INVISIBLE);
						safer.watermarkView.setVisibility(View.VISIBLE);
					}
                } else {
                	proc = false;
                }
                
                
                // Runs after every accepted message. A cover hidden by 3000 comes back at once if
                // a consulted listener is already active.
                safer.updateVisibility();
                
                if (proc)
                {
                    ScreenCaptureMonitor.postMessage(safer.handler, msg.what, msg.obj);
                }
            }
        }
    }
}
