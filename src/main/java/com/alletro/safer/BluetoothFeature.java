package com.alletro.safer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Bluetooth state receiving broadcast receiver
 */
final class BluetoothFeature extends FeatureReceiver {

    BluetoothFeature() {
        super(1021);
    }

    @Override
    final IntentFilter getFilter() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    /**
     * The state change broadcast is not sticky, so the adapter's present state is reported first.
     */
    @Override
    final void onRegistered() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            report(adapter.isEnabled() ? 1021 : 1022);
        }
    }

    /**
     * Broadcast receiving handler.
     *
     * @param ct    the context to receive broadcast
     * @param itt   the broadcast intent
     */
    @Override
    public final void onReceive(Context ct, Intent itt) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(itt.getAction())) {
            int state = itt.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            // 1021: Bluetooth on, 1022: off
            if (state == BluetoothAdapter.STATE_ON) {
                report(1021);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                report(1022);
            }
        }
    }
}
