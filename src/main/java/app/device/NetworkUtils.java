/*
 * Checks connectivity through ConnectivityManager. getWifiInfo returns null unless some active
 * network is connected and ActivityTracker reports visible. Any kind of active network passes its
 * first check. isNetworkConnected returns false when there is no ConnectivityManager or no active
 * network.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.ralteto.rgbled.newmodule.ActivityTracker;

public class NetworkUtils implements ConnectionSource {

    public static WifiInfo getWifiInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) return null;

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Even on a connected network, no Wi-Fi details are read while ActivityTracker is not
        // visible.
        if (!ActivityTracker.isVisible()) return null;
        return wm.getConnectionInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = null;

        if (cm != null) ni = cm.getActiveNetworkInfo();

        return ni != null && ni.getState() == NetworkInfo.State.CONNECTED;
    }
}
