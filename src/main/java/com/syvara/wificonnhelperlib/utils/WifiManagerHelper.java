/*
 * Wraps WifiManager: finding and removing saved configurations by SSID, finding the highest saved
 * priority, classifying security from a scan result's capabilities string, and switching Wi-Fi on
 * or off. Reads of connection info and saved networks check WifiVisibility first and give null,
 * empty or 0 when it is off. scan() fills three lists that getUniqueScanResults later filters, so
 * scan() must run first for that method to return anything.
 */
package com.syvara.wificonnhelperlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WifiManagerHelper {
    /**
     * All results of the last scan(); scanResults24G holds those strictly between 2400 and 2500
     * MHz and scanResults5G every other one.
     */
    private ArrayList<ScanResult> All_scanResults;
    private ArrayList<ScanResult> scanResults24G;
    private ArrayList<ScanResult> scanResults5G;
    private WifiManager wifiManager;

    public WifiManagerHelper(Context context) {
        WifiManagerHelper.class.getName().toString();
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (WifiVisibility.getInstance().isVisible()) {
            WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
        }
        // The lists start empty, so getUniqueScanResults returns an empty list until scan() has
        // run.
        this.scanResults24G = new ArrayList<>();
        this.scanResults5G = new ArrayList<>();
        this.All_scanResults = new ArrayList<>();
    }

    /**
     * Saved SSIDs are stored quoted, so ssid Cam matches "Cam". Returns the first match, or null
     * when visibility is off, no list is available or nothing matches.
     */
    public WifiConfiguration findConfiguration(String ssid) {
        if (!WifiVisibility.getInstance().isVisible()) {
            return null;
        }
        List<WifiConfiguration> configuredNetworks = this.wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return null;
        }
        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
            if (wifiConfiguration.SSID.equals("\"" + ssid + "\"")) {
                return wifiConfiguration;
            }
        }
        return null;
    }

    public String getCurrentSsid(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiInfo connectionInfo = null;
            if (WifiVisibility.getInstance().isVisible()) {
                connectionInfo = this.wifiManager.getConnectionInfo();
            }
            // On API 29 and later every double quote is removed; an unreadable connection gives an
            // empty string.
            return connectionInfo == null ? "" : connectionInfo.getSSID().replaceAll("\"", "");
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Before API 29 the legacy Wi-Fi NetworkInfo must report connected, otherwise the result
        // is empty.
        if (!connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return "";
        }
        if (!WifiVisibility.getInstance().isVisible()) {
            return "";
        }
        // Drops the first and last characters, so "Home" becomes Home; an empty or null SSID is
        // returned unchanged.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // strip the surrounding quotes
        return !TextUtils.isEmpty(ssid) ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    public void disconnect() {
        this.wifiManager.disconnect();
    }

    /**
     * True if capabilities names WEP, PSK or EAP: [WPA2-PSK-CCMP][ESS] gives true, a plain [ESS]
     * gives false.
     */
    public boolean isSecured(ScanResult scanResult) {
        return scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("PSK") || scanResult.capabilities.contains("EAP");
    }

    /**
     * Matches on a non-empty SSID and an identical capabilities string, so one SSID seen with
     * different security counts as distinct.
     */
    public boolean isDuplicate(List<ScanResult> list, ScanResult scanResult) {
        for (ScanResult listed : list) {
            if (!TextUtils.isEmpty(listed.SSID) && listed.SSID.equals(scanResult.SSID) && listed.capabilities.equals(scanResult.capabilities)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Highest priority among saved networks and never below 0: priorities 2, 5 and 1 give 5, while
     * an empty list, a null list or visibility off gives 0.
     */
    public int getMaxPriority() {
        if (!WifiVisibility.getInstance().isVisible()) {
            return 0;
        }
        List<WifiConfiguration> configuredNetworks = this.wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return 0;
        }
        int maxPriority = 0;
        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
            int priority = wifiConfiguration.priority;
            if (priority > maxPriority) {
                maxPriority = priority;
            }
        }
        return maxPriority;
    }

    /**
     * WPA or WPS in capabilities is checked first and maps to WPA2, then WEP, else OPEN;
     * [WPA2-PSK-CCMP] gives WPA2, [WEP] gives WEP, [ESS] gives OPEN. Only these three values come
     * back.
     */
    public WifiSecurityMode getSecurityMode(ScanResult result) {
        String capabilities = result.capabilities;
        WifiSecurityMode security;
        if (capabilities.contains("WPA") || capabilities.contains("WPS")) {
            security = WifiSecurityMode.WPA2;
        } else {
            security = capabilities.contains("WEP") ? WifiSecurityMode.WEP : WifiSecurityMode.OPEN;
        }
        return security;
    }

    /**
     * Removes at most one saved entry, the first SSID match from findConfiguration; nothing
     * happens when none is found or visibility is off.
     */
    public void removeNetwork(String ssid) {
        WifiConfiguration config = findConfiguration(ssid);
        if (config != null) {
            this.wifiManager.removeNetwork(config.networkId);
        }
    }

    /**
     * Uses the legacy Wi-Fi NetworkInfo from ConnectivityManager, not WifiManager.
     */
    public boolean isWifiConnected(Context context) {
        if (((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Reads only the 2.4 GHz list. Entries with an empty SSID, ad-hoc [IBSS] entries and
     * duplicates are dropped, keeping the first one seen in scan order.
     */
    public ArrayList<ScanResult> getUniqueScanResults() {
        ArrayList<ScanResult> unique = new ArrayList<>();
        for (ScanResult scanResult : this.scanResults24G) {
            if (!TextUtils.isEmpty(scanResult.SSID) && !scanResult.capabilities.contains("[IBSS]") && !isDuplicate(unique, scanResult)) {
                unique.add(scanResult);
            }
        }
        return unique;
    }

    /**
     * setWifiEnabled is called only when Wi-Fi is off.
     */
    public void enableWifi() {
        if (!this.wifiManager.isWifiEnabled()) {
            this.wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * startScan runs asynchronously, so getScanResults right after it returns whatever results the
     * system holds at that moment. The lists are replaced before reading, so an exception leaves
     * them empty or partly filled.
     */
    public void scan() {
        boolean in24G;
        this.wifiManager.startScan();
        this.scanResults24G.clear();
        this.scanResults24G = null;
        this.scanResults24G = new ArrayList<>();
        this.scanResults5G.clear();
        this.scanResults5G = null;
        this.scanResults5G = new ArrayList<>();
        this.All_scanResults.clear();
        this.All_scanResults = null;
        this.All_scanResults = new ArrayList<>();
        try {
            List<ScanResult> scanResults = this.wifiManager.getScanResults();
            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {
                    WifiManager.calculateSignalLevel(scanResult.level, 100);
                    // results in the 2.4 GHz band go to scanResults24G, all others to scanResults5G
                    int frequency = scanResult.frequency;
                    // 2437 MHz goes to the 2.4 GHz list; 2400, 2500 and 5180 MHz go to
                    // scanResults5G.
                    if (frequency <= 2400 || frequency >= 2500) {
                        in24G = false;
                    } else {
                        in24G = true;
                    }
                    (in24G ? this.scanResults24G : this.scanResults5G).add(scanResult);
                    this.All_scanResults.add(scanResult);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.wifiManager.getConfiguredNetworks();
    }

    public boolean isWifiEnabled() {
        return this.wifiManager.isWifiEnabled();
    }

    /**
     * Switches Wi-Fi off and on again, so the phone joins the controller's access point anew
     * after the controller has restarted it.
     */
    public void resetWifi() {
        this.wifiManager.setWifiEnabled(false);
        this.wifiManager.setWifiEnabled(true);
    }
}
