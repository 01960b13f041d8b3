package com.alletro.safer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Screen mirroring (HDMI/MHL link) receiving broadcast receiver
 */
final class MirroringFeature extends FeatureReceiver {

    /**
     * Sticky broadcast of the platform's HDMI link, with the boolean extra "state".
     */
    static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";

    MirroringFeature() {
        super(1051);
    }

    @Override
    final IntentFilter getFilter() {
        return new IntentFilter(ACTION_HDMI_PLUGGED);
    }

    /**
     * Broadcast receiving handler.
     *
     * @param ct    the context to receive broadcast
     * @param itt   the broadcast intent
     */
    @Override
    public final void onReceive(Context ct, Intent itt) {
        if (ACTION_HDMI_PLUGGED.equals(itt.getAction())) {
            // 1051: the screen is mirrored, 1053: not mirrored
            report(itt.getBooleanExtra("state", false) ? 1051 : 1053);
        }
    }
}
