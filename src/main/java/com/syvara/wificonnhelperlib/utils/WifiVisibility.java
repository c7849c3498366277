/*
 * Process-wide switch, off by default, that WifiConnector and WifiManagerHelper check before
 * reading connection info or saved networks; volatile, so a change made on one thread is seen by
 * others.
 */
package com.syvara.wificonnhelperlib.utils;

public class WifiVisibility {
    private static WifiVisibility _instance = new WifiVisibility();
    private volatile boolean visible;

    public static WifiVisibility getInstance() {
        return _instance;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        String message = "isVisible = " + this.visible;
        return this.visible;
    }
}
