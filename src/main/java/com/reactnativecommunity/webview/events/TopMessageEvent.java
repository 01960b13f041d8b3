/*
 * Carries a string from a web view to JavaScript as the topMessage event. The view id and data are
 * fixed at construction, and dispatch sends the data under the key "data" to the view with that
 * tag.
 */
package com.reactnativecommunity.webview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TopMessageEvent extends Event<TopMessageEvent> {

    public static final Companion Companion = new Companion(null);

    private final String mData;

    public TopMessageEvent(int id, String data) {
        super(id);
        this.mData = data;
    }

    @Override
    public boolean canCoalesce() {
        // With coalescing off, every message is delivered on its own, and none replaces an earlier
        // one for the same view.
        return false;
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap event = Arguments.createMap();
        event.putString("data", this.mData);
        rctEventEmitter.receiveEvent(getViewTag(), "topMessage", event);
    }

    @Override
    public String getEventName() {
        return "topMessage";
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored. The static Companion field is built through this
         * constructor with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }
}
