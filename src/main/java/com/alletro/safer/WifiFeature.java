package com.alletro.safer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * Wi-Fi connection receiving broadcast receiver
 */
final class WifiFeature extends FeatureReceiver {

    private ArrayList<String> whitelist = null;

    /**
     * @param whitelist   SSIDs of the allowed networks
     */
    WifiFeature(ArrayList<String> whitelist) {
        super(1001);
        this.whitelist = whitelist;
    }

    @Override
    final IntentFilter getFilter() {
        return new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    /**
     * Broadcast receiving handler.
     *
     * @param ct    the context to receive broadcast
     * @param itt   the broadcast intent
     */
    @Override
    public final void onReceive(Context ct, Intent itt) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(itt.getAction())) {
            NetworkInfo info = itt.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                // 1001: connected to a network off the whitelist, 1002: to a whitelisted one
                report((whitelist != null && whitelist.contains(ssid)) ? 1002 : 1001);
            } else {
                // 1003: not connected
                report(1003);
            }
        }
    }
}
