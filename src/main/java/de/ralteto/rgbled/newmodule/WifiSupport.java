/*
 * Returns the current Wi-Fi connection info from WifiManager, or null whenever
 * ActivityTracker.isVisible() returns false, and declares the Wi-Fi cipher types.
 */
package de.ralteto.rgbled.newmodule;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiSupport {
    public static WifiInfo getWifiInfo(Context paramContext) {
        if (!ActivityTracker.isVisible())
            return null;
        return ((WifiManager) paramContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    public enum WifiCipherType {
        WIFICIPHER_WEP,
        WIFICIPHER_WPA,
        WIFICIPHER_NOPASS,
        WIFICIPHER_INVALID;
    }
}
