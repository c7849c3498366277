/*
 * Implementations supply one scan result and its matching password; the interface keeps no state.
 */
package com.syvara.wificonnhelperlib.utils.connection;

import android.net.wifi.ScanResult;

/**
 * The network WifiConnector joins and its password.
 */
public interface WifiInfoProvider {
    ScanResult getTarget();

    String getPassword();
}
