package com.reactnativecommunity.webview.a;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class e extends Event<e> {

    public static final a_2 a = new a_2(null);

    private final String b;

    public e(int id, String data) {
        super(id);
        this.b = data;
    }

    @Override
    public boolean canCoalesce() {
        return false;
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap event = Arguments.createMap();
        event.putString("data", this.b);
        rctEventEmitter.receiveEvent(getViewTag(), "topMessage", event);
    }

    @Override
    public String getEventName() {
        return "topMessage";
    }

    public static final class a_2 {
        private a_2() {
        }

        public a_2(DefaultConstructorMarker marker) {
            this();
        }

    }
}
