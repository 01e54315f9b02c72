package com.RaldaRa.AhmedAlMaslawi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the connectivity that the system last reported. The manifest registers it for
 * connectivity changes; until the first report the device is taken to be online.
 */
public class NetworkChecker extends BroadcastReceiver {
    private static volatile boolean online = true;

    public static boolean isOnline() {
        return online;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        online = info != null && info.isConnected();
    }
}
