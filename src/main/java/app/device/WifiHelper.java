/*
 * Static helpers around the Android WifiManager for saved networks, scan results, connecting and
 * the gateway address. findSavedNetwork is the shared lookup: updateSavedNetwork and
 * forgetSavedNetwork go through it. It returns null while WifiVisibility is not visible, so those
 * two then report their not-found results. Connecting is handed to the WifiConnector library, and
 * its outcome arrives through the ConnectionCallback. findScanResult matches an SSID with or
 * without surrounding quotes.
 */
package app.device;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import cn.calvito.socketmodule.HostAddresses;
import com.syvara.wificonnhelperlib.utils.ConnectionCallback;
import com.syvara.wificonnhelperlib.utils.WifiConnector;
import com.syvara.wificonnhelperlib.utils.WifiManagerHelper;
import com.syvara.wificonnhelperlib.utils.WifiVisibility;
import com.syvara.wificonnhelperlib.utils.connection.WifiBeanConn;

import de.ralteto.rgbled.newmodule.ActivityTracker;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.WifiSupport;

public class WifiHelper {

    public static int updateSavedNetwork(Context context, String ssid) {
        WifiConfiguration wifiConfig = findSavedNetwork(context, ssid);
        if (wifiConfig != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.updateNetwork(wifiConfig);
        } else {
            // -22 marks that no saved configuration matched; otherwise the result is whatever
            // updateNetwork returns.
            return -22;
        }
    }

    /**
     * Returns the gateway address of the joined Wi-Fi from its DHCP info, or a fixed fallback when
     * no Wi-Fi info is available.
     */
    public static String getGatewayAddress(Context context) {
        if (WifiSupport.getWifiInfo(context) != null) {
            // The check uses WifiSupport.getWifiInfo, but the address comes from WifiManager's
            // DHCP info. Its int gateway is turned into text by TimeFormatUtil.toIpAddress.
            return TimeFormatUtil.toIpAddress(((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().gateway);
        }
        return HostAddresses.apController();
    }

    public static void connectToNetwork(Context context, ScanResult scanResult, String pw, ConnectionCallback callback) {
        WifiConnector wifiConnector = new WifiConnector(context);
        // The password and scan result go into a WifiBeanConn provider; this method returns before
        // the connection finishes.
        wifiConnector.setWifiInfoProvider(new WifiBeanConn(pw, scanResult));
        wifiConnector.connectToNetwork(callback);
    }

    public static boolean removeSavedNetwork(Context context, int networkId) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.removeNetwork(networkId);
    }

    public static WifiConfiguration findSavedNetwork(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // While not visible, no saved networks are read and the SSID counts as not found.
        if (!WifiVisibility.getInstance().isVisible()) {
            return null;
        }
        for (WifiConfiguration configuredNetwork : wifiManager.getConfiguredNetworks()) {
            // Saved SSIDs are stored wrapped in double quotes, so the plain name is wrapped before
            // comparing.
            if (configuredNetwork.SSID.equals("\"" + ssid + "\"")) {
                return configuredNetwork;
            }
        }
        return null;
    }

    public static ScanResult findScanResult(Context context, String wifiSsid) {
        WifiManagerHelper wifiHelper = new WifiManagerHelper(context);
        // A scan is requested only while ActivityTracker reports visible; otherwise the results
        // from getUniqueScanResults() are used as they are.
        if (ActivityTracker.isVisible()) {
            wifiHelper.scan();
        }
        for (ScanResult scanResult : wifiHelper.getUniqueScanResults()) {
            // Matches the SSID either as given or with all double quotes removed, and returns the
            // first match.
            if (scanResult.SSID.equals(wifiSsid) || scanResult.SSID.replaceAll("\"", "").equals(wifiSsid))
                return scanResult;
        }
        return null;
    }

    public static boolean forgetSavedNetwork(Context context, String wifiSsid) {
        // Returns false when nothing matches; otherwise it repeats the lookup and returns the
        // result of removeNetwork for that entry's id.
        if (WifiHelper.findSavedNetwork(context, wifiSsid) != null)
            return WifiHelper.removeSavedNetwork(context, WifiHelper.findSavedNetwork(context, wifiSsid).networkId);
        return false;
    }
}
