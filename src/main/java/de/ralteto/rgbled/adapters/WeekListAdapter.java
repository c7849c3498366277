/*
 * Builds each week row from two sources: the passed names give the row count and titles, and
 * DayModeManager's shared list gives each day's events at the same index. Every getView rebinds
 * the row and installs listeners that capture its position. A long press sets copySource and the
 * static copyMode. A confirmed tap then runs copyDay, which replaces the list entry and refreshes
 * the rows.
 */
package de.ralteto.rgbled.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import de.ralteto.rgbled.activity.SingleDay;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;
import de.ralteto.rgbled.newmodule.bean.DiyEventInfo;

import java.util.List;

/**
 * One row per day of the week: the day name and that day's events, read live from DayModeManager.
 * A tap opens SingleDay for the day. A long press makes the day the copy source; while copyMode is
 * set, a tap on another day asks to copy the source day over it.
 */
public class WeekListAdapter extends BaseAdapter {

    // Static so that DaysOfWeek can read and clear it for its menu.
    public static boolean copyMode;
    /**
     * Public, and replaced each time a copy confirmation is shown.
     */
    public AlertDialog dialog;
    private Context context;
    private String[] weekNames;
    /**
     * Index into both weekNames and the day list of the day being copied. Only a long press sets
     * it, so it is 0 until one happens.
     */
    private int copySource;

    public WeekListAdapter(Context paramContext, String[] paramWeekNames) {
        this.context = paramContext;
        this.weekNames = paramWeekNames;
    }

    public int getCount() {
        // The row count comes from the names, so the day list must hold at least this many
        // entries, or getItem and getView fail by index.
        return this.weekNames.length;
    }

    public Object getItem(int paramInt) {
        // Reads the shared list at call time, so an item reflects edits made elsewhere since the
        // last refresh.
        return DayModeManager.getInstance().getDayModes().get(paramInt);
    }

    public long getItemId(int paramInt) {
        return paramInt;
    }

    /**
     * One "event start-end" line per event, in the order sunrise, rain, lightning, sunset.
     */
    private String eventsText(DayModeInfo dayModeInfo) {
        // Puts "\n" between lines and none before the first; an empty event list gives an empty
        // text.
        StringBuffer sb = new StringBuffer();
        List<DiyEventInfo> events = dayModeInfo.getDiyEventInfoList();
        for (int i = 0; i < events.size(); i++) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(events.get(i).getEvent()).append(" ")
                    .append(TimeFormatUtil.toMinutesSeconds(events.get(i).getStartTime())).append("-")
                    .append(TimeFormatUtil.toMinutesSeconds(events.get(i).getEndTime()));
        }
        return sb.toString();
    }

    /**
     * Replaces the target day with a deep copy of the source day. The copy gets the target's week
     * value, since the lines sent for a day start with it.
     */
    private void copyDay(int target) {
        List<DayModeInfo> dayModes = DayModeManager.getInstance().getDayModes();
        Gson gson = new Gson();
        // Serialising to JSON and back yields an object that shares no references with the source,
        // so later edits of one day leave the other alone.
        DayModeInfo copy = gson.fromJson(gson.toJson(dayModes.get(this.copySource)), DayModeInfo.class);
        // Example: copying row 2 onto row 5 stores a copy whose week is "5" at index 5.
        copy.setWeek(String.valueOf(target));
        dayModes.set(target, copy);
        // Without this the list keeps showing the target row's old events.
        notifyDataSetChanged();
    }

    public View getView(final int paramInt, View paramView, ViewGroup paramViewGroup) {
        View localView = paramView;
        // A recycled row is reused as it is; its texts and listeners are set again below for the
        // new position.
        if (localView == null) {
            localView = LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_2, paramViewGroup, false);
        }
        ((TextView) localView.findViewById(android.R.id.text1)).setText(this.weekNames[paramInt]);
        ((TextView) localView.findViewById(android.R.id.text2)).setText(eventsText(DayModeManager.getInstance().getDayModes().get(paramInt)));

        // Listeners are installed on every bind because they capture paramInt; a recycled row
        // would otherwise act for its old day.
        localView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Outside copy mode a tap opens SingleDay and passes the day's name, not its
                // index.
                if (!copyMode) {
                    Intent intent = new Intent(WeekListAdapter.this.context, SingleDay.class);
                    intent.putExtra("weekDay", WeekListAdapter.this.weekNames[paramInt]);
                    WeekListAdapter.this.context.startActivity(intent);
                    return;
                }
                // In copy mode, tapping the source day itself does nothing.
                if (paramInt == WeekListAdapter.this.copySource) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(WeekListAdapter.this.context, R.style.DialogTheme);
                builder.setTitle(WeekListAdapter.this.weekNames[paramInt]);
                builder.setMessage(WeekListAdapter.this.weekNames[WeekListAdapter.this.copySource] + " \u2192 " + WeekListAdapter.this.weekNames[paramInt]);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // copyMode is not cleared here, so after a copy, further taps keep
                        // offering to copy the same source.
                        copyDay(paramInt);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                WeekListAdapter.this.dialog = builder.create();
                WeekListAdapter.this.dialog.show();
            }
        });
        // The context must be an Activity, because this listener casts it to one to rebuild the
        // options menu.
        localView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                WeekListAdapter.this.copySource = paramInt;
                copyMode = true;
                // shows menu_copy_cancel
                ((Activity) WeekListAdapter.this.context).invalidateOptionsMenu();
                // Returning true consumes the press, so no tap is delivered for it as well.
                return true;
            }
        });
        return localView;
    }
}
