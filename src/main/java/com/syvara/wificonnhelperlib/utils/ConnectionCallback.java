/*
 * Receives the start and the outcome of a Wi-Fi connection attempt, identified by SSID and BSSID.
 */
package com.syvara.wificonnhelperlib.utils;

public interface ConnectionCallback {
    void onFailure(String ssid, String bssid, int errorCode);

    void onConnectStart(String ssid, String bssid);

    void onSuccess(String ssid, String bssid);
}
