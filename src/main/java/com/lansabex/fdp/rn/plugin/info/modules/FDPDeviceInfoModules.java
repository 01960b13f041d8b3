/*
 * Reports device network and storage details as module constants, and looks up the installed
 * WebView version on request. getConstants collects the first non-loopback IP address and the
 * total and free byte counts of the external storage root. Each value is computed at the moment
 * getConstants runs. getWebViewVersion asks PackageManager for the WebView package's version name.
 * If that package is not found, it creates a WebView on the main thread and extracts the version
 * from the Chrome token of its user agent.
 */
package com.lansabex.fdp.rn.plugin.info.modules;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 단말의 정보를 획득하는 Native 기능 모듈
 */
public class FDPDeviceInfoModules extends ReactContextBaseJavaModule {
	private static final String TAG = "FDPDeviceInfo";
	/**
	 * Static, so every instance shares the context passed to the last constructor call.
	 */
	private static ReactApplicationContext mContext;

	public FDPDeviceInfoModules(ReactApplicationContext reactContext) {
		super(reactContext);
		mContext = reactContext;
	}

	/**
	 * Returns the first non-loopback address found across all interfaces, upper-cased. IPv4 is
	 * returned as is. IPv6 loses its zone suffix, so "FE80::1%WLAN0" becomes "FE80::1". Returns ""
	 * when no address qualifies or when an exception occurs.
	 */
	private String getIpAddressNetwork() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = addr instanceof Inet4Address;

						// The first qualifying address decides the result, whether it is IPv4 or
						// IPv6; later addresses are not considered.
						if (isIPv4)
							return sAddr;
						int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
						return delim < 0 ? sAddr : sAddr.substring(0, delim);
					}
				}
			}
			return "";
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * 단말의 네트워크 주소와 저장소 용량 정보를 상수로 불러오는 API
	 *
	 * @return Map<String, Object> : { ipAddressNetwork, totalDiskCapacity, freeDiskStorage }
	 */
	@Override
	public Map<String, Object> getConstants() {
		// Either disk value may be null if StatFs failed, and it is placed in the map as null.
		final Map<String, Object> constants = new HashMap<>();
		constants.put("ipAddressNetwork", getIpAddressNetwork());
		constants.put("totalDiskCapacity", getTotalDiskCapacity());
		constants.put("freeDiskStorage", getFreeDiskStorage());
		return constants;
	}

	/**
	 * Module 명칭
	 *
	 * @return 모듈이름
	 */
	@Override
	public String getName() {
		return "FDPDeviceInfo";
	}

	public Double getFreeDiskStorage() {
		try {
			// Available bytes are available blocks times block size; for example, 1,000,000 blocks
			// × 4096 gives 4,096,000,000. The long is widened to Double for JavaScript.
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			return (double) bytesAvailable;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null signals to JavaScript that the size could not be read.
		return null;
	}

	public Double getTotalDiskCapacity() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			// Total capacity uses every block, not just the available ones, with the same
			// block-size multiplication.
			long bytesTotal = stat.getBlockCountLong() * stat.getBlockSizeLong();
			return (double) bytesTotal;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@ReactMethod
	public void getWebViewVersion(final Promise promise) {
		PackageManager pm = mContext.getPackageManager();
		try {
			// Looks up the Android System WebView package by its package name. A
			// NameNotFoundException switches to the user-agent fallback.
			PackageInfo packageInfo = pm.getPackageInfo("com.google.android.webview", 0);
			Log.d(TAG, "version name: " + packageInfo.versionName);
			Log.d(TAG, "version code: " + packageInfo.versionCode);

			promise.resolve(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Android System WebView is not found");

			// WebView 스레드 동작을 위해 UI thread 보장
			new Handler(Looper.getMainLooper()).post(new Runnable() {
																										@Override
																										public void run() {
																											WebView w = new WebView(mContext.getApplicationContext());
																											WebSettings webSet = w.getSettings();
																											String userAgentStr = webSet.getUserAgentString();
																											Log.d(TAG, "useragent: " + userAgentStr);

																											String chromeStr = "";
																											// Takes the first space-separated token that starts
																											// with "Chrome". For "Chrome/1.2.3", splitting on
																											// "/" gives "1.2.3".
																											String[] fistArr = userAgentStr.split(" ");
																											for (String f : fistArr) {
																												if (f.startsWith("Chrome")) {
																													chromeStr = f;
																													break;
																												}
																											}

																											String[] secondArr = chromeStr.split("/");
																											// Without a Chrome token, chromeStr stays "".
																											// Splitting it yields one element, so the promise is
																											// rejected with -10099.
																											if (secondArr.length > 1) {
																												promise.resolve(secondArr[1]);
																											} else {
																												promise.reject(String.valueOf(-10099), "Can not get WebView version from user agent.");
																											}
																										}
																									}
			);
		}
	}
}
