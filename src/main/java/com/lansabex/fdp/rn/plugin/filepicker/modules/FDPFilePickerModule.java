/*
 * Lets the JavaScript side pick one or more local files and get back their file paths.
 * openFilePicker stores the caller's promise and opens a chooser over ACTION_GET_CONTENT, using
 * the MIME type and multi-select flag from the JavaScript map. The activity listener registered in
 * the constructor receives the result. It resolves with a single path string, or with an array of
 * paths when the picker returns ClipData. It rejects with -10008 on a SecurityException, -10003 on
 * cancel and -10099 on other failures. Only one pick can be pending at a time, because a new call
 * replaces the stored promise.
 */
package com.lansabex.fdp.rn.plugin.filepicker.modules;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.lansabex.fdp.rn.plugin.filepicker.FilePathResolver;

/**
 * 파일 피커 Native 기능 모듈
 */
public class FDPFilePickerModule extends ReactContextBaseJavaModule {
    /**
     * Name returned by getName; JavaScript looks up the module under this name.
     */
    public static final String CLASSNAME = "FDPFilePickerModule";

    /**
     * Request code for the chooser launch. A result with any other code while a promise is pending
     * goes to the else branch and rejects it.
     */
    public static final int REQUEST_CODE_PICK_FILE = 100;

    /**
     * Promise of the pick in progress. openFilePicker sets it, and it is set back to null once the
     * result is handled or the launch fails. The listener uses null to mean nothing is pending.
     */
    private Promise returnPromise;

    private ReactContext mReactContext;

    public FDPFilePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        // Registered once per module instance, this listener receives every activity result of the
        // host, which is why it checks the pending promise and the request code first.
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                // With no pending call there is nobody to answer, so the result is ignored.
                if (returnPromise == null) {
                    return;
                }
                if (requestCode == REQUEST_CODE_PICK_FILE && resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        try {
                            // A single selection delivers its URI through getData; a multiple
                            // selection leaves it null.
                            if (intent.getData() != null) {
                                String selectedFilePath;
                                try {
                                    // FilePathResolver turns the returned content URI into a file
                                    // path string.
                                    selectedFilePath = FilePathResolver.resolvePath(reactContext, Uri.parse(intent.getDataString()));
                                    returnPromise.resolve(selectedFilePath);
                                } catch (SecurityException e) {
                                    returnPromise.reject(String.valueOf(-10008), "Need external storage permission to get file path");
                                } catch (Exception e1) {
                                    returnPromise.reject(String.valueOf(-10099), e1.getMessage());
                                }
                            } else {
                                // 다중선택(android.intent.extra.ALLOW_MULTIPLE)이 True인 경우, getData()는 null을 리턴함.
                                ClipData clipData = intent.getClipData();
                                // Items are resolved in ClipData order. One failing item rejects
                                // the whole pick through the outer catch, so no partial array is
                                // returned.
                                String selectedFilePath;
                                WritableArray array = new WritableNativeArray();

                                if (clipData != null && clipData.getItemCount() > 0) {
                                    int itemCnt = clipData.getItemCount();
                                    for (int i = 0; i < itemCnt; i++) {
                                        selectedFilePath = FilePathResolver.resolvePath(reactContext, clipData.getItemAt(i).getUri());
                                        array.pushString(selectedFilePath);
                                    }
                                }
                                // Resolves even when ClipData is missing or empty, giving
                                // JavaScript an empty array rather than an error.
                                returnPromise.resolve(array);
                            }
                        } catch (SecurityException e) {
                            returnPromise.reject(String.valueOf(-10008), "Need external storage permission to get file path");
                        } catch (Exception e1) {
                            returnPromise.reject(String.valueOf(-10099), e1.getMessage());
                        }
                    }
                } else {
                    //resultCode == Activity.RESULT_CANCELED
                    if (resultCode == Activity.RESULT_CANCELED) {
                        returnPromise.reject(String.valueOf(-10003), "File pick canceled.");
                    } else {
                        returnPromise.reject(String.valueOf(-10099), "File Picking Failed.");
                    }
                }
                // Cleared after handling so a later activity result cannot reach an already
                // settled promise.
                returnPromise = null;
            }
        });
    }

    @Override
    public String getName() {
        return CLASSNAME;
    }

    /**
     * 파일 선택기를 호출 API
     *
     *
     * @param obj : 필터조건 /
     *         1) 확장자 : 예)image/*, video/* audio/* /
     *         2) 다중선택 여부
     */
    @ReactMethod
    public void openFilePicker(ReadableMap obj, Promise p) { //Receiving a callback from another Activity
        // Stored before launching so the listener can settle it later.
        this.returnPromise = p;
        Intent i;
        try {
            i = new Intent(Intent.ACTION_GET_CONTENT);
            // Any exception while reading the map or building or launching the intent lands in the
            // catch below.
            i.setType(obj.getString("mimeType"));
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, obj.getBoolean("allowMultiple")); // 다중선택 지원
            // Asks content providers to return only data already on the device.
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);  // Cloud Provider를 제외함.

            Intent chooser = Intent.createChooser(i, "Choose a file");
            // If getCurrentActivity returns null, the resulting NullPointerException is caught
            // below and reported as -10099.
            this.getCurrentActivity().startActivityForResult(chooser, REQUEST_CODE_PICK_FILE);  // result handler is ActivityEventListener
        } catch (Exception ex) {
            // Rejects and clears immediately, because no activity result will follow a failed
            // launch.
            returnPromise.reject(String.valueOf(-10099), ex.getMessage());
            returnPromise = null;
        }
    }
}
