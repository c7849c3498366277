/*
 * Shows one network name per MyWifi entry in a list view. When the entry has a ScanResult, its
 * SSID is shown, with "<unknown>" in place of an empty name. Otherwise the entry's own SSID field
 * is shown as it is. setWifiList swaps in a new list and redraws at once.
 */
package de.ralteto.rgbled.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.device.ConnectionSource;
import cn.calvito.socketmodule.MyWifi;

import de.ralteto.rgbled.le.R;

import java.util.List;

public class WifiListAdapter extends BaseAdapter implements ConnectionSource {

    private Context context;
    private List<MyWifi> wifiList;

    public WifiListAdapter(Context paramContext, List<MyWifi> paramList) {
        this.context = paramContext;
        // The list is held by reference, and getCount and getView read it on each call.
        this.wifiList = paramList;
        String str = "" + paramList.size();
    }

    public void setWifiList(List<MyWifi> paramList) {
        this.wifiList = paramList;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.wifiList.size();
    }

    public Object getItem(int paramInt) {
        return this.wifiList.get(paramInt);
    }

    public long getItemId(int paramInt) {
        // Every row reports the same id, 0.
        return 0L;
    }

    public View getView(final int paramInt, View paramView, ViewGroup paramViewGroup) {
        View localView;
        WifiListAdapter.ViewHolder localViewHolder;
        if (paramView == null) {
            localViewHolder = new ViewHolder();
            // Inflated only when no recycled view is given, and the holder then rides in the
            // view's tag.
            localView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item, paramViewGroup, false);
            localViewHolder.ssidView = ((TextView) localView.findViewById(R.id.text1));
            localView.setTag(localViewHolder);
        } else {
            localViewHolder = (WifiListAdapter.ViewHolder) paramView.getTag();
            localView = paramView;
        }
        // Read once per bind; a null ScanResult selects the MyWifi field instead.
        ScanResult scanResult = this.wifiList.get(paramInt).getScanResult();
        if (scanResult == null) {
            localViewHolder.ssidView.setText(this.wifiList.get(paramInt).SSID);
        } else {
            TextView localTextView = localViewHolder.ssidView;
            String str = scanResult.SSID;
            // Only the ScanResult path gets this substitution, so an empty MyWifi.SSID is shown
            // empty.
            if (str.isEmpty()) {
                str = "<unknown>";
            }
            localTextView.setText(str);
        }
        return localView;
    }

    private class ViewHolder {
        private TextView ssidView;
    }
}
