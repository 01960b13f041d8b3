package com.samsung.hrd;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.alletro.safer.CaptureSafer;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the app as its host does, for the launcher and the tests. */
public final class TestApp {

    /** The codes of the messages handlers have handled since the last start, in order. */
    public static final List<Integer> HANDLED = new CopyOnWriteArrayList<>();

    private TestApp() {
    }

    /** Launches MainActivity (create, start, resume) as a new process would, without waiting. */
    public static <T extends MainActivity> ActivityController<T> start(Class<T> activityClass) {
        // a new process starts without the guard's singleton and FileProvider's cached roots
        ReflectionHelpers.setStaticField(CaptureSafer.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        HANDLED.clear();
        return Robolectric.buildActivity(activityClass).setup();
    }

    /** Launches MainActivity and waits until the capture guard's setup is done (3000). */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = start(MainActivity.class);
        awaitMessage(3000);
        return controller;
    }

    public static ReactApplicationContext reactContext() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getCurrentReactContext();
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) reactContext().getNativeModule(name);
    }

    /**
     * Runs the main looper until a message with this code, posted from any thread, is handled;
     * false if none is within 10 seconds.
     */
    public static boolean awaitMessage(int what) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (HANDLED.contains(what)) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Records each message a handler handles (robolectric.properties installs it). */
    @Implements(Handler.class)
    public static class ShadowRecordingHandler {
        @RealObject
        private Handler realHandler;

        @Implementation
        protected void dispatchMessage(Message msg) {
            HANDLED.add(msg.what);
            reflector(HandlerReflector.class, realHandler).dispatchMessage(msg);
        }
    }

    @ForType(Handler.class)
    interface HandlerReflector {
        @Direct
        void dispatchMessage(Message msg);
    }
}
