/*
 * Connects MainActivity's lifecycle to the CaptureSafer library and shows its status reports as
 * toasts. start() creates the message handler once, fetches the CaptureSafer instance with that
 * handler, and reports APP_RESUME; pause() reports APP_PAUSE. pause() does nothing until a start()
 * has set captureSafer. The library posts integer codes to CaptureHandler, which maps known codes
 * to string resources and logs unknown ones.
 */
package com.samsung.hrd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alletro.safer.CaptureSafer;
import com.samsung.cic.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

public class ScreenCaptureHelper {
  private final MainActivity activity;
  /**
   * Built on the first start() and reused, so every getInstance call gets the same handler.
   */
  private CaptureHandler handler;
  private CaptureSafer captureSafer;

  public ScreenCaptureHelper(MainActivity activity) {
    this.activity = activity;
  }

  public void start() {
    if (this.handler == null) {
      this.handler = new CaptureHandler(activity);
    }
    // Fetched again on every start(); a null result means no resume event is sent.
    this.captureSafer = CaptureSafer.getInstance(this.activity, this.handler, true);
    if (this.captureSafer != null) {
      this.captureSafer.onLifecycleEvent(CaptureSafer.LifecycleEvent.APP_RESUME);
    }
  }

  public void pause() {
    if (this.captureSafer != null) {
      this.captureSafer.onLifecycleEvent(CaptureSafer.LifecycleEvent.APP_PAUSE);
    }
  }

  private static class CaptureHandler extends Handler {
    /**
     * A weak reference lets queued messages exist without keeping the activity alive.
     */
    WeakReference<MainActivity> activityRef;

    CaptureHandler(MainActivity owner) {
      activityRef = new WeakReference<MainActivity>(owner);
    }

    // Shows a toast for each status code reported by the capture-prevention SDK
    @Override
    public void handleMessage(Message msg) {
      MainActivity owner = activityRef.get();
      String strMessage = null;
      if (msg.what == 1002) {
        strMessage = owner.getString(R.string.capture_msg_08);
      } else if (msg.what == 1001) {
        strMessage = owner.getString(R.string.capture_msg_09);
      } else if (msg.what == 1003) {
        strMessage = owner.getString(R.string.capture_msg_10);
      } else if (msg.what == 1011) {
        strMessage = owner.getString(R.string.capture_msg_11);
      }  else if (msg.what == 1021) {
        strMessage = owner.getString(R.string.capture_msg_13);
      } else  if (msg.what == 1031) {
        strMessage = owner.getString(R.string.capture_msg_15);
      } else  if (msg.what == 1032) {
        strMessage = owner.getString(R.string.capture_msg_16);
      } else  if (msg.what == 1041)  {
        StringBuilder sb = new StringBuilder();
        // The message object is expected to be a map of package name to program name. Each entry
        // adds "name : package" and CRLF, so {"a.b"→"App"} yields "App : a.b\r\n" after the
        // resource text.
        HashMap hashMap = (msg.obj instanceof HashMap) ? (HashMap) msg.obj : null;
        Iterator itr = hashMap.keySet().iterator();
        while ( true == itr.hasNext() ){
          String packageName = (String)itr.next();
          String progName =  (String) hashMap.get(packageName);
          sb.append(progName + " : " + packageName + "\r\n");
        }
        strMessage = owner.getString(R.string.capture_msg_17) + sb.toString();
      } else if (msg.what == 1052) {
        strMessage = owner.getString(R.string.capture_msg_19);
      } else if (msg.what == 1051) {
        strMessage = owner.getString(R.string.capture_msg_20);
      } else if (msg.what == 1061) {
        strMessage = owner.getString(R.string.capture_msg_22);
      } else if (msg.what == 1062) {
        strMessage = owner.getString(R.string.capture_msg_23);
      } else if (msg.what == 1071) {
        // This code is received but produces no toast.
        return;
      } else if (msg.what == 1073) {
        strMessage = owner.getString(R.string.capture_msg_25);
      } else if (msg.what == 1074) {
        strMessage = owner.getString(R.string.capture_msg_26);
      } else if (msg.what == 1075) {
        strMessage = owner.getString(R.string.capture_msg_27);
      } else if (msg.what == 1077) {
        strMessage = owner.getString(R.string.capture_msg_28);
       } else if (msg.what == 3001) {
        // Codes 3001 to 3005 share one resource, with the code and "]" appended, e.g. the text +
        // "3003]".
        strMessage = owner.getString(R.string.capture_msg_30) + msg.what + "]";
      } else if (msg.what == 3002) {
        strMessage = owner.getString(R.string.capture_msg_30) + msg.what + "]";
      } else if (msg.what == 3003) {
        strMessage = owner.getString(R.string.capture_msg_30) + msg.what + "]";
      } else if (msg.what == 3004) {
        strMessage = owner.getString(R.string.capture_msg_30) + msg.what + "]";
      } else if (msg.what == 3005) {
        strMessage = owner.getString(R.string.capture_msg_30) + msg.what + "]";
      } else {
        // Unknown codes are only logged, with no toast.
        Log.d("Received Message","message : "+msg.what);
        return;
      }
      Toast.makeText(owner, strMessage, Toast.LENGTH_SHORT).show();
    }
  }
}
