/*
 * Backs a list view with the caller's list of controller names. getView inflates a row or reuses
 * one, sets the name, and sets the row's alpha from isFound. isFound reads the saved entry for
 * that name from the activity's preferences and checks it against the shared UDP scan results and
 * the current Wi-Fi SSID. Every getView call repeats that check, so the dimming follows the latest
 * scan whenever the list is redrawn.
 */
package de.ralteto.rgbled.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.calvito.socketmodule.udp.WifiScanner;
import com.syvara.wificonnhelperlib.utils.WifiManagerHelper;

import de.ralteto.rgbled.activity.ListOfControllers;
import de.ralteto.rgbled.le.R;

import java.util.ArrayList;

/**
 * Lists the saved controllers by name. A controller that the UDP scan found, or whose network the
 * phone is on, is shown in full; any other one is dimmed. The placeholder row is shown plainly.
 */
public class DeviceAdapter extends BaseAdapter {

    private ListOfControllers context;
    private ArrayList<String> deviceNames;
    private WifiManagerHelper wifiHelper;

    /**
     * Keeps the caller's list itself, so removals show up after notifyDataSetChanged.
     */
    public DeviceAdapter(ListOfControllers paramContext, ArrayList<String> paramList) {
        this.context = paramContext;
        this.deviceNames = paramList;
        this.wifiHelper = new WifiManagerHelper(paramContext);
    }

    public int getCount() {
        return this.deviceNames.size();
    }

    /**
     * The name itself, so toString() gives the key of the saved entry.
     */
    public Object getItem(int paramInt) {
        return this.deviceNames.get(paramInt);
    }

    public long getItemId(int paramInt) {
        // Positions double as ids, so after a removal the ids of the later rows shift.
        return paramInt;
    }

    /**
     * The saved value is "name,ip,mac". The MAC is compared with the scan BSSIDs without colons and
     * ignoring case, the name with the phone's current SSID.
     */
    private boolean isFound(String name) {
        // A missing entry gives ",,", which splits into three empty parts, so the MAC is empty and
        // only the SSID test can match. The -1 limit keeps trailing empty parts.
        String[] info = this.context.savedDevicesPrefs.getString(name, ",,").split(",", -1);
        String mac = info.length > 2 ? info[2].replaceAll(":", "") : "";
        for (int i = 0; i < WifiScanner.scanResults.size(); i++) {
            String bssid = WifiScanner.scanResults.get(i).BSSID;
            // For example, a saved "A1:b2" becomes "A1b2" and matches a BSSID of "a1:B2".
            if (!mac.isEmpty() && bssid != null && bssid.replaceAll(":", "").equalsIgnoreCase(mac)) {
                return true;
            }
        }
        return name.equalsIgnoreCase(this.wifiHelper.getCurrentSsid(this.context));
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        View localView = paramView;
        if (localView == null) {
            // Inflated only when no row is recycled; a reused row keeps its old alpha until it is
            // set below.
            localView = LayoutInflater.from(this.context).inflate(R.layout.list_item, paramViewGroup, false);
        }
        TextView nameView = (TextView) localView.findViewById(R.id.text1);
        String name = this.deviceNames.get(paramInt);
        nameView.setText(name);
        if (name.equals(this.context.getString(R.string.no_controller_added))) {
            nameView.setAlpha(1.0f);
        } else {
            nameView.setAlpha(isFound(name) ? 1.0f : 0.4f);
        }
        return localView;
    }
}
