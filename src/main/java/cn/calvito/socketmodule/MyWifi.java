/*
 * Holds one access point parsed from a device reply, and identifies it only by BSSID. equals and
 * hashCode both use BSSID alone, so list lookups and hash collections treat two entries with the
 * same BSSID as one point, whatever their SSID or other fields hold.
 */
package cn.calvito.socketmodule;

import android.net.wifi.ScanResult;

public class MyWifi {

    /**
     * 该接入点的ssid
     */
    public String SSID;
    /**
     * 该接入点的bssid
     */
    public String BSSID;
    /**
     * 该接入点的性能
     */
    public String capabilities;

    /**
     * Set to -1 by WifiScanner.parseScanResult for every parsed entry.
     */
    public int timestamp;

    public String version;

    private ScanResult scanResult;


    /**
     * An instance always equals itself, but two distinct instances whose BSSID is null are never
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof MyWifi) {
            MyWifi myWifi = (MyWifi) obj;
            return BSSID != null && BSSID.equals(myWifi.BSSID);
        }
        return false;
    }

    /**
     * Gives 0 for a null BSSID, which stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return BSSID != null ? BSSID.hashCode() : 0;
    }

    public String getBSSID() {
        return BSSID;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public String getSSID() {
        return SSID;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public String getVersion() {
        return version;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
