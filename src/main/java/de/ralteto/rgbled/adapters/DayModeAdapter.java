/*
 * Feeds a list view with one row per DayModeInfo, showing the weekday name and whether a sunrise
 * event and a sunset event are set, each as the Yes or No string. setDayModes copies the given
 * entries into the adapter's own list, and getView binds them through a ViewHolder kept in each
 * row's tag. The row's edit icon opens EventsPage for that weekday. It names the sunrise event
 * while none is set and the sunset event otherwise, and it always passes an eventId of -1.
 */
package de.ralteto.rgbled.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralteto.rgbled.activity.EventsPage;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;

import java.util.ArrayList;
import java.util.List;

public class DayModeAdapter extends BaseAdapter {
    private Context context;
    private List<DayModeInfo> dayModes;
    private String[] weekNames;

    public DayModeAdapter(Context paramContext) {
        this.context = paramContext;
        this.dayModes = new ArrayList();
        // Loaded once, so every DayModeInfo.getWeek() must parse to an index inside this array or
        // getView throws.
        this.weekNames = paramContext.getResources().getStringArray(R.array.week_list);
    }

    private void startEventsPage(String eventName, String weekDay) {
        // Resets the static EventsPage.modelEvents, which EventPagerAdapter reads once in its
        // constructor.
        EventsPage.modelEvents = null;
        Intent localIntent = new Intent(this.context, EventsPage.class);
        localIntent.putExtra("eventName", eventName);
        localIntent.putExtra("weekDay", weekDay);
        // DiyEventAdapter passes a row position here, and -1 is never a position.
        localIntent.putExtra("eventId", -1);
        this.context.startActivity(localIntent);
    }

    /**
     * Replaces the contents in place without calling notifyDataSetChanged, so a bound list view
     * shows the new rows only once it is notified.
     */
    public void setDayModes(List<DayModeInfo> paramList) {
        this.dayModes.clear();
        this.dayModes.addAll(paramList);
    }

    public int getCount() {
        return this.dayModes.size();
    }

    public DayModeInfo getItem(int paramInt) {
        return this.dayModes.get(paramInt);
    }

    public long getItemId(int paramInt) {
        return paramInt;
    }

    public View getView(final int paramInt, View paramView, ViewGroup paramViewGroup) {
        ViewHolder localViewHolder;
        // Rows are inflated once and then recycled, and a recycled view carries its ViewHolder in
        // its tag.
        if (paramView == null) {
            paramView = LayoutInflater.from(this.context).inflate(R.layout.item_miss_tip, paramViewGroup, false);
            localViewHolder = new ViewHolder();
            localViewHolder.weekView = ((TextView) paramView.findViewById(R.id.week));
            localViewHolder.sunriseView = ((TextView) paramView.findViewById(R.id.sunrise));
            localViewHolder.sunsetView = ((TextView) paramView.findViewById(R.id.sunset));
            localViewHolder.editButton = ((ImageView) paramView.findViewById(R.id.edit));
            paramView.setTag(localViewHolder);
        } else {
            localViewHolder = (ViewHolder) paramView.getTag();
        }
        final DayModeInfo localDayModeInfo = this.dayModes.get(paramInt);
        // getWeek holds a numeric string, and DayModeManager builds entries "0" to "6", so "0"
        // shows weekNames[0].
        localViewHolder.weekView.setText(this.weekNames[Integer.valueOf(localDayModeInfo.getWeek()).intValue()]);
        final boolean noSunrise = localDayModeInfo.getSunriseDiyEventInfo() == null;
        boolean noSunset = localDayModeInfo.getSunsetDiyEventInfo() == null;
        localViewHolder.sunriseView.setText(noSunrise ? this.context.getText(R.string.No) : this.context.getText(R.string.Yes));
        localViewHolder.sunsetView.setText(noSunset ? this.context.getText(R.string.No) : this.context.getText(R.string.Yes));
        // A fresh listener is set on every bind, so a recycled row never keeps the listener of the
        // entry it showed before.
        localViewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                // Sunrise is edited while it has no event yet, otherwise sunset
                if (noSunrise) {
                    String eventName = DayModeAdapter.this.context.getString(R.string.Sunrise);
                    String weekDay = DayModeAdapter.this.weekNames[Integer.valueOf(localDayModeInfo.getWeek()).intValue()];
                    DayModeAdapter.this.startEventsPage(eventName, weekDay);
                    return;
                }
                String eventName = DayModeAdapter.this.context.getString(R.string.Sunset);
                String weekDay = DayModeAdapter.this.weekNames[Integer.valueOf(localDayModeInfo.getWeek()).intValue()];
                DayModeAdapter.this.startEventsPage(eventName, weekDay);
            }
        });
        return paramView;
    }

    private class ViewHolder {
        TextView weekView = null;
        TextView sunriseView = null;
        TextView sunsetView = null;
        ImageView editButton = null;
    }
}
