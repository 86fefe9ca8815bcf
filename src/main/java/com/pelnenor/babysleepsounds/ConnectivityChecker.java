/*
 * The static volatile flag is written by onReceive on the main thread and read by isConnected from
 * any thread; it lives for the whole process, longer than the receiver instance each broadcast
 * gets.
 */
package com.pelnenor.babysleepsounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
ConnectivityChecker: Declared in the manifest for the system's connectivity
broadcasts, it keeps whether the active network is connected. Until the first
broadcast the device counts as connected.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean connected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        connected = (info != null && info.isConnected());
    }

    public static boolean isConnected() {
        return connected;
    }
}
