package com.lansabex.fdp.rn.plugin.imagepicker.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lansabex.fdp.rn.plugin.filepicker.FilePathResolver;

import java.io.File;

/**
 * 이미지 피커 Native 기능 모듈
 * - 이미지 파일 선택기/카메라를 여는 기능 제공
 */
public class FDPImagePickerModule extends ReactContextBaseJavaModule {
  private static final String FDPCAMERA_MODULE = "FDPImagePickerModule";
  /**
   * Camera and picker codes must differ, because the listener branches on them to decide how to
   * build the result.
   */
  private static final int REQUEST_CODE_CAPTURE = 100;
  private static final int REQUEST_CODE_IMAGE_FROM_PICKER = 200;

  /**
   * Pending promise shared by both entry points; a second call before the result replaces the
   * first caller's promise.
   */
  private Promise returnPromise;
  private ReactContext mReactContext;
  private String outputFilePath;
  /**
   * URI handed to the camera app as EXTRA_OUTPUT, so the photo is written into the temporary file.
   */
  private Uri outputUri;

  public FDPImagePickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mReactContext = reactContext;
    reactContext.addActivityEventListener(new BaseActivityEventListener() {
      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (returnPromise == null) {
          return;
        }
        if (requestCode == REQUEST_CODE_CAPTURE && resultCode == Activity.RESULT_OK) {
          // With EXTRA_OUTPUT set, the capture result is read from the file path saved at launch
          // rather than from the returned intent.
          returnPromise.resolve(outputFilePath);
        } else if (requestCode == REQUEST_CODE_IMAGE_FROM_PICKER && resultCode == Activity.RESULT_OK) {
          try {
            // A null intent throws here and is reported as -10099 by the generic catch.
            if (intent.getData() != null) {
              String selectedFilePath = FilePathResolver.resolvePath(reactContext, Uri.parse(intent.getDataString()));
              returnPromise.resolve(selectedFilePath);
            } else {
              returnPromise.reject(String.valueOf(-10099), "Image pick failed.");
            }
          } catch(SecurityException e){
            returnPromise.reject(String.valueOf(-10008), "Need external storage permission to get file path");
          } catch(Exception e1){
            returnPromise.reject(String.valueOf(-10099), e1.getMessage());
          }
        } else {
          //resultCode == Activity.RESULT_CANCELED
          if (resultCode == Activity.RESULT_CANCELED) {
            returnPromise.reject(String.valueOf(-10003), "Image pick canceled.");
          } else {
            returnPromise.reject(String.valueOf(-10099), "Image pick failed.");
          }
        }
        // Cleared so the next call starts fresh and stray results are ignored.
        returnPromise = null;
      }
    });
  }

  @Override
  public String getName() {
    return FDPCAMERA_MODULE;
  }

  /**
   * 카메라 줄력기를 호출하는 API
   *
   * @param p : Promise 객체
   */
  @ReactMethod
  public void openCameraDialog(Promise p) { //Receiving a callback from another Activity
    returnPromise = p;
    try {
      File tmpDir = mReactContext.getExternalCacheDir();
      // createTempFile adds a random part between the prefix and ".jpg". If getExternalCacheDir
      // returns null, Java uses the default temporary directory instead.
      File f = File.createTempFile("tmp_" + System.currentTimeMillis(), ".jpg", tmpDir);
      // The file is removed only if the process terminates normally.
      f.deleteOnExit();
      outputFilePath = Uri.fromFile(f).toString();

      // KITKAT 초과 버전에서는 FileProvider를 거친 content URI를 카메라에 전달함.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
        // FileProvider requires this authority to match a provider declared for the app; otherwise
        // it throws, and the error is reported as -10099.
        outputUri = FileProvider.getUriForFile(mReactContext, mReactContext.getPackageName() + ".fdp.fileprovider", f);
      } else {
        outputUri = Uri.fromFile(f);
      }

      Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
      this.getCurrentActivity().startActivityForResult(i, REQUEST_CODE_CAPTURE);  // result handler is ActivityEventListener
      // Returning here keeps the promise pending for the listener; the clearing below runs only
      // after a catch.
      return;
    } catch (SecurityException e) {
      returnPromise.reject(String.valueOf(-10008), "Need camera permission");
    } catch(Exception e1){
      returnPromise.reject(String.valueOf(-10099), e1.getMessage());
    }
    returnPromise = null;
  }

  /**
   * 이미지 파일 선택기를 호출하는 API
   *
   * @param p : Promise 객체
   */
  @ReactMethod
  public void openSelectDialog(Promise p) { //Receiving a callback from another Activity
    returnPromise = p;

    Intent i;
    try {
      // API 26 and later use ACTION_PICK, while older versions use ACTION_GET_CONTENT.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    i = new Intent(Intent.ACTION_PICK);
      } else {
        i = new Intent(Intent.ACTION_GET_CONTENT);
      }
      i.setType("image/*");
      // Single selection only, which is why the listener reads only getData.
      i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

      Intent chooser = Intent.createChooser(i, "Choose a file");
      this.getCurrentActivity().startActivityForResult(chooser, REQUEST_CODE_IMAGE_FROM_PICKER);  // result handler is ActivityEventListener
    } catch(Exception ex) {
      // No result will arrive after a failed launch, so the promise is settled and cleared here.
      returnPromise.reject(String.valueOf(-10099), ex.getMessage());
      returnPromise = null;
    }
  }
}
