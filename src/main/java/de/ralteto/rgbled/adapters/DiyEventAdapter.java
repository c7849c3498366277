/*
 * Lists the DiyEventInfo entries of one weekday and event name, with each row showing its start
 * and end time as minutes:seconds text. The constructor keeps the caller's list itself, so
 * deletions through DeleteClickListener and DeleteConfirmListener remove items from that same
 * list. A row's edit icon opens EventsPage with the adapter's event name, its weekday and the row
 * position as eventId.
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
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.bean.DiyEventInfo;

import java.util.List;

public class DiyEventAdapter extends BaseAdapter {
    private String weekDay;
    /**
     * Package-private so DeleteClickListener can build its dialog with it.
     */
    Context context;
    /**
     * Public so DeleteConfirmListener can remove entries; it is the caller's list, not a copy.
     */
    public List<DiyEventInfo> eventList;
    private String eventName;

    public DiyEventAdapter(Context context, String weekDay, List<DiyEventInfo> eventList, String eventName) {
        this.weekDay = weekDay;
        this.context = context;
        this.eventList = eventList;
        this.eventName = eventName;
    }

    private void startEventsPage(String eventName, int eventId) {
        EventsPage.modelEvents = null;
        Intent localIntent = new Intent(this.context, EventsPage.class);
        localIntent.putExtra("eventName", eventName);
        localIntent.putExtra("weekDay", this.weekDay);
        localIntent.putExtra("eventId", eventId);
        this.context.startActivity(localIntent);
    }

    public int getCount() {
        return this.eventList.size();
    }

    public Object getItem(int paramInt) {
        return this.eventList.get(paramInt);
    }

    public long getItemId(int paramInt) {
        return paramInt;
    }

    public View getView(final int paramInt, View paramView, ViewGroup paramViewGroup) {
        ViewHolder localViewHolder;
        if (paramView == null) {
            paramView = LayoutInflater.from(this.context).inflate(R.layout.delete_edit_icon_layout, paramViewGroup, false);
            localViewHolder = new ViewHolder();
            localViewHolder.timeView = ((TextView) paramView.findViewById(R.id.tv_item));
            localViewHolder.deleteView = ((ImageView) paramView.findViewById(R.id.item_delete));
            localViewHolder.editView = ((ImageView) paramView.findViewById(R.id.item_edit));
            paramView.setTag(localViewHolder);
        } else {
            localViewHolder = (ViewHolder) paramView.getTag();
        }
        DiyEventInfo localDiyEventInfo = this.eventList.get(paramInt);
        // For a start of "3725" and an end of "3790", 3725/60 is 62 with 5 left and 3790/60 is 63
        // with 10 left, giving "62:05-63:10". A null time becomes an empty string.
        localViewHolder.timeView.setText(TimeFormatUtil.toMinutesSeconds(localDiyEventInfo.getStartTime()) + "-" + TimeFormatUtil.toMinutesSeconds(localDiyEventInfo.getEndTime()));
        localViewHolder.editView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                // paramInt is the position at bind time, passed on as the eventId.
                DiyEventAdapter.this.startEventsPage(DiyEventAdapter.this.eventName, paramInt);
            }
        });
        // A new delete listener on each bind keeps the position in step with a recycled row.
        localViewHolder.deleteView.setOnClickListener(new DeleteClickListener(this, paramInt));
        return paramView;
    }

    private class ViewHolder {
        TextView timeView = null;
        ImageView editView = null;
        ImageView deleteView = null;
    }
}
