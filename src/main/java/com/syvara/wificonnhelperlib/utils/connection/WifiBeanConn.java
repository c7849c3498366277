/*
 * Pairs a Wi-Fi scan result with the password to use for it, and hands out the same scan result
 * both directly and as the WifiInfoProvider target.
 */
package com.syvara.wificonnhelperlib.utils.connection;

import android.net.wifi.ScanResult;

public class WifiBeanConn implements WifiInfoProvider {
    /**
     * The empty default only stands until the constructor runs, which stores whatever it is given,
     * null included.
     */
    private String password = "";
    private ScanResult scanResult;

    public WifiBeanConn( String password, ScanResult scanResult) {
        this.password = password;
        this.scanResult = scanResult;
    }

    public String getPassword() {
        return password;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    @Override
    public ScanResult getTarget() {
        return scanResult;
    }

    @Override
    public String toString() {
        return "WifiBeanConn{" +
                "password='" + password + '\'' +
                ", scanResult=" + scanResult +
                '}';
    }
}
