/*
 * Security kinds a network can use; WifiManagerHelper.getSecurityMode returns OPEN, WEP or WPA2.
 */
package com.syvara.wificonnhelperlib.utils;

public enum WifiSecurityMode {
    OPEN,
    WEP,
    WPA,
    WPA2
}
