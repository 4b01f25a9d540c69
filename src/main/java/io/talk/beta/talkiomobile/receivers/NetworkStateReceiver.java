/*
 * Reacts to connectivity-change broadcasts. It reads the network info and the no-connectivity flag
 * from the extras only to log them, and LogUtils' log methods do nothing. It then asks the
 * application singleton to recompute its connected state. That refresh takes no arguments and runs
 * even when the extras are missing, so the broadcast payload never decides the state.
 */
package io.talk.beta.talkiomobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.utils.LogUtils;

/**
 * Listen for device's network state change broadcast event, notifies the application about this change
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtils.makeLogTag(NetworkStateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.LOGI(TAG, "Network connectivity change");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            NetworkInfo ni = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                LogUtils.LOGI(TAG, "Network " + ni.getTypeName() + " connected");
            }
            // The flag defaults to false when the extra is absent.
            boolean noConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
            if (noConnectivity) {
                LogUtils.LOGI(TAG, "There's no network connectivity");
            }
        }
        // Called outside the extras check so that every broadcast triggers a refresh.
        TalkIoApplication.getInstance().updateIsConnected();
    }
}
