/*
 * Lets the user edit one weekday's sunrise, rain, lightning and sunset events, all held in the
 * shared DayModeManager, finding the day from the "weekDay" intent extra. onCreate keeps a Gson
 * round-trip copy of the day, and onResume and every dialog dismissal call refreshLabels to redraw
 * the four labels from the live DayModeInfo. Tapping a row either opens EventsPage at once when
 * nothing exists, or shows a dialog over the existing events through a DiyEventAdapter. The list
 * dialogs give the adapter the day's own list, so their observer sees any change the adapter makes
 * to it. On back or up, a prompt appears when MissListDialog.hasOnlyWeatherEvents is true;
 * answering No there puts the saved copy back before finishing.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import app.device.ConnectionSource;
import app.device.MissListDialog;
import de.ralteto.rgbled.adapters.DiyEventAdapter;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;
import de.ralteto.rgbled.newmodule.bean.DiyEventInfo;

import java.util.ArrayList;
import java.util.List;

public class SingleDay extends AppCompatActivity implements ConnectionSource, View.OnClickListener {

    private Toolbar toolbar;
    private TextView sunriseText, rainText, lightningText, sunsetText;
    private String weekDay;
    /**
     * The one dialog of this screen; each show method overwrites it, the observers dismiss or
     * retitle it, and onPause dismisses whichever is showing.
     */
    private AlertDialog dialog;
    /**
     * Snapshot made in onCreate, independent of the live object, and written back over the
     * manager's entry only from the No button of the miss tip dialog.
     */
    private DayModeInfo dayInfoCopy;
    /**
     * Position of weekDay in DayModeManager.getDayModes(), from indexOfWeek; methods re-read the
     * element through it instead of caching it, since the No path replaces that element.
     */
    private int dayIndex;

    /**
     * Clears the static EventsPage.modelEvents before the start so the page begins without a
     * model. Callers pass -1 on every add path and 0 to edit the single sunrise or sunset entry.
     */
    private void openEventsPage(String eventName, int eventId) {
        EventsPage.modelEvents = null;
        Intent intent = new Intent(this, EventsPage.class);
        intent.putExtra("eventName", eventName);
        intent.putExtra("weekDay", weekDay);
        intent.putExtra("eventId", eventId);
        startActivity(intent);
    }

    /**
     * Shows one sunrise or sunset event in a one-row adapter dialog; Edit opens EventsPage, Cancel
     * closes it, and closing always ends in the dismiss listener, which updates the model and the
     * labels.
     */
    private void showSingleDiyDialog(String name, DiyEventInfo eventInfo) {
        AlertDialog.Builder
                builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        if (getString(R.string.Sunrise).equals(name)) {
            builder.setIcon(R.mipmap.ic_small_sunrise);
        } else if (getString(R.string.Sunset).equals(name)) {
            builder.setIcon(R.mipmap.ic_small_sunset);
        }

        // The list is local, so emptying it through the adapter does not touch DayModeInfo; the
        // dismiss listener writes the removal back as a null slot.
        List<DiyEventInfo> events = new ArrayList<>();
        events.add(eventInfo);
        final DiyEventAdapter adapter = new DiyEventAdapter(this, weekDay, events, name);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Closing once the only row is gone also runs the dismiss listener below.
                if (events.size() == 0 && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        builder.setAdapter(adapter, null);
        builder.setTitle(name);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.Edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // An emptied list means the event was removed in this dialog, so EventsPage opens
                // with -1 as for a new one; otherwise 0 points it at the single entry.
                openEventsPage(name, events.size() == 0 ? -1 : 0);
            }
        });

        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only when the adapter's list ended up empty is the sunrise or sunset slot of the
                // live day set to null; a name matching neither string changes nothing.
                if (adapter.eventList.size() == 0) {
                    if (getString(R.string.Sunrise).equals(name)) {
                        DayModeManager.getInstance().getDayModes().get(dayIndex).setSunriseDiyEventInfo(null);
                    } else if (getString(R.string.Sunset).equals(name)) {
                        DayModeManager.getInstance().getDayModes().get(dayIndex).setSunsetDiyEventInfo(null);
                    }
                }
                refreshLabels();
            }
        });
        dialog.show();
    }

    /**
     * Shows all rain or lightning events of the day, with the count in the title, for example
     * "Rain(3)" for three entries. The adapter holds the day's own list, so unlike the single
     * dialog nothing needs writing back on dismiss.
     */
    private void showDiyListDialog(String name, final List<DiyEventInfo> list) {
        AlertDialog.Builder
                builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        if (getString(R.string.Rain).equals(name)) {
            builder.setIcon(R.mipmap.ic_small_thunder_storm);
        } else if (getString(R.string.Lightning).equals(name)) {
            builder.setIcon(R.mipmap.ic_small_lightning);
        }
        DiyEventAdapter adapter = new DiyEventAdapter(this, weekDay, list, name);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                if (list.size() == 0) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    // Keeps the count current: removing one of three entries retitles
                    // "Lightning(3)" to "Lightning(2)".
                    dialog.setTitle(name + "(" + list.size() + ")");
                }
            }
        });
        builder.setAdapter(adapter, null);
        builder.setTitle(name + "(" + list.size() + ")");
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens EventsPage for a new entry; the dialog closes as an AlertDialog button
                // does, and onPause also dismisses anything still showing.
                openEventsPage(name, -1);
            }
        });
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                refreshLabels();
            }
        });
        dialog.show();
    }

    /**
     * Offers to add the missing sunrise and/or sunset before leaving: each visible row opens
     * EventsPage for that kind, No discards this screen's changes and Yes keeps them, and both
     * then finish.
     */
    private void showMissTipDialog(boolean sunriseMiss, boolean sunsetMiss) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_miss_tip, null);
        TextView titleTV = (TextView) contentView.findViewById(R.id.title);
        View sunriseView = contentView.findViewById(R.id.sunrise);
        View sunsetView = contentView.findViewById(R.id.sunset);

        // A row is shown only for a slot that is null, so with both set only the title and buttons
        // remain.
        sunriseView.setVisibility(sunriseMiss ? View.VISIBLE : View.GONE);
        sunsetView.setVisibility(sunsetMiss ? View.VISIBLE : View.GONE);
        titleTV.setText(weekDay);

        sunriseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventsPage(getString(R.string.Sunrise), -1);
            }
        });
        sunsetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEventsPage(getString(R.string.Sunset), -1);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(contentView);
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Replaces the day with the onCreate snapshot, undoing every change made to it
                // since this screen opened.
                DayModeManager.getInstance().getDayModes().set(dayIndex, dayInfoCopy);
                finish();
            }
        });

        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Returns true when the prompt was shown, so onBackPressed leaves finishing to its buttons.
     * The two miss flags only choose the rows; whether the prompt appears rests solely on
     * hasOnlyWeatherEvents.
     */
    private boolean showMissTipIfIncomplete() {
        DayModeInfo info = DayModeManager.getInstance().getDayModes().get(dayIndex);
        boolean sunriseMiss = info.getSunriseDiyEventInfo() == null;
        boolean sunsetMiss = info.getSunsetDiyEventInfo() == null;
        if (MissListDialog.hasOnlyWeatherEvents(info)) {
            showMissTipDialog(sunriseMiss, sunsetMiss);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds every label from the live day; an empty slot shows its "Add" text. For lists one
     * entry shows "start-end", and two or three show one line each. Five rain entries, for
     * example, give three lines, then a line with the "more" text and "(5)".
     */
    private void refreshLabels() {
        DayModeInfo info = DayModeManager.getInstance().getDayModes().get(dayIndex);
        // sunrise
        if (info.getSunriseDiyEventInfo() != null) {
            String start = TimeFormatUtil.toMinutesSeconds(info.getSunriseDiyEventInfo().getStartTime());
            String end = TimeFormatUtil.toMinutesSeconds(info.getSunriseDiyEventInfo().getEndTime());
            sunriseText.setText(start + "-" + end);
        } else {
            sunriseText.setText(R.string.Add_Sunrise);
        }
        // rain
        if (info.getRainDiyEventInfoList() != null && info.getRainDiyEventInfoList().size() > 0) {
            int size = info.getRainDiyEventInfoList().size();
            if (size == 1) {
                String start = TimeFormatUtil.toMinutesSeconds(info.getRainDiyEventInfoList().get(0).getStartTime());
                String end = TimeFormatUtil.toMinutesSeconds(info.getRainDiyEventInfoList().get(0).getEndTime());
                rainText.setText(start + "-" + end);
            } else if (size > 1) {
                StringBuffer sb = new StringBuffer();
                // Caps the shown entries at three, so size 2 gives max 2 and size 7 gives max 3.
                int max = size > 3 ? 3 : size;
                for (int i = 0; i < max; i++) {
                    String start = TimeFormatUtil.toMinutesSeconds(info.getRainDiyEventInfoList().get(i).getStartTime());
                    String end = TimeFormatUtil.toMinutesSeconds(info.getRainDiyEventInfoList().get(i).getEndTime());
                    sb.append(start + "-" + end);
                    // Adds a newline between entries but not after the last, so the "more" line
                    // below brings its own leading newline.
                    if (i != max - 1) sb.append("\n");
                }
                if (size > 3) {
                    sb.append("\n" + getString(R.string.more) + "(" + size + ")");
                }
                rainText.setText(sb.toString());
            }
        } else {
            rainText.setText(R.string.Add_Rain);
        }
        // lightning
        if (info.getLightningDiyEventInfoList() != null && info.getLightningDiyEventInfoList().size() > 0) {
            int size = info.getLightningDiyEventInfoList().size();
            if (size == 1) {
                String start = TimeFormatUtil.toMinutesSeconds(info.getLightningDiyEventInfoList().get(0).getStartTime());
                String end = TimeFormatUtil.toMinutesSeconds(info.getLightningDiyEventInfoList().get(0).getEndTime());
                lightningText.setText(start + "-" + end);
            } else if (size > 1) {
                StringBuffer sb = new StringBuffer();
                int max = size > 3 ? 3 : size;
                for (int i = 0; i < max; i++) {
                    String start = TimeFormatUtil.toMinutesSeconds(info.getLightningDiyEventInfoList().get(i).getStartTime());
                    String end = TimeFormatUtil.toMinutesSeconds(info.getLightningDiyEventInfoList().get(i).getEndTime());
                    sb.append(start + "-" + end);
                    if (i != max - 1) sb.append("\n");
                }
                if (size > 3) {
                    sb.append("\n" + getString(R.string.more) + "(" + size + ")");
                }
                lightningText.setText(sb.toString());
            }
        } else {
            lightningText.setText(R.string.Add_Lightning);
        }
        // sunset
        if (info.getSunsetDiyEventInfo() != null) {
            String start = TimeFormatUtil.toMinutesSeconds(info.getSunsetDiyEventInfo().getStartTime());
            String end = TimeFormatUtil.toMinutesSeconds(info.getSunsetDiyEventInfo().getEndTime());
            sunsetText.setText(start + "-" + end);
        } else {
            sunsetText.setText(R.string.Add_Sunset);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The prompt replaces the plain finish; its buttons call finish themselves.
        if (!showMissTipIfIncomplete()) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_day);
        toolbar = (Toolbar) findViewById(R.id.toolbar_single_day);
        setSupportActionBar(toolbar);

        sunriseText = (TextView) findViewById(R.id.tv_add_sunrise);
        rainText = (TextView) findViewById(R.id.tv_add_ts);
        lightningText = (TextView) findViewById(R.id.tv_add_lightning);
        sunsetText = (TextView) findViewById(R.id.tv_add_sunset);

        weekDay = getIntent().getStringExtra("weekDay");
        // Every later read of the day goes through this index into the shared list.
        dayIndex = DayModeManager.getInstance().indexOfWeek(weekDay);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(weekDay);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Each pencil icon and its row share one listener, and onClick maps both ids of a pair to
        // the same case.
        findViewById(R.id.iv_edit_sunrise).setOnClickListener(this);
        findViewById(R.id.iv_edit_sunset).setOnClickListener(this);
        findViewById(R.id.iv_edit_rain).setOnClickListener(this);
        findViewById(R.id.iv_edit_lightning).setOnClickListener(this);
        findViewById(R.id.llayout_sunrise).setOnClickListener(this);
        findViewById(R.id.llayout_sunset).setOnClickListener(this);
        findViewById(R.id.llayout_thunderstorm).setOnClickListener(this);
        findViewById(R.id.llayout_lightning).setOnClickListener(this);

        // deep copy of the day, restored when the user discards the changes
        String json = new Gson().toJson(DayModeManager.getInstance().getDayModes().get(dayIndex));
        dayInfoCopy = new Gson().fromJson(json, DayModeInfo.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the toolbar up button through the same incomplete-day check as the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here also runs the dialog's dismiss listener, so a pending null write-back
        // and label refresh happen before another screen covers this one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Labels are rebuilt each time the screen returns to the foreground, so they show changes
        // made while another screen was on top.
        refreshLabels();
    }

    @Override
    public void onClick(View v) {
        // Sunrise and sunset count as existing only when the slot is set and its start time is
        // non-empty; rain and lightning when the list is non-null and non-empty. Anything else
        // goes straight to EventsPage with -1.
        DayModeInfo info = DayModeManager.getInstance().getDayModes().get(dayIndex);
        boolean hasExist = false;
        String name;
        switch (v.getId()) {
            case R.id.llayout_sunrise:
            case R.id.iv_edit_sunrise:
                name = getString(R.string.Sunrise);
                // A set entry with an empty start time is treated like none and leads to the add
                // page instead of the dialog.
                if (info.getSunriseDiyEventInfo() != null && info.getSunriseDiyEventInfo().getStartTime().length() > 0) {
                    hasExist = true;
                }
                if (hasExist) {
                    showSingleDiyDialog(name, info.getSunriseDiyEventInfo());
                } else {
                    openEventsPage(name, -1);
                }
                break;
            case R.id.llayout_thunderstorm:
            case R.id.iv_edit_rain:
                name = getString(R.string.Rain);
                if (info.getRainDiyEventInfoList() != null && info.getRainDiyEventInfoList().size() > 0) {
                    hasExist = true;
                }
                if (hasExist) {
                    showDiyListDialog(name, info.getRainDiyEventInfoList());
                } else {
                    openEventsPage(name, -1);
                }
                break;
            case R.id.llayout_lightning:
            case R.id.iv_edit_lightning:
                name = getString(R.string.Lightning);
                if (info.getLightningDiyEventInfoList() != null && info.getLightningDiyEventInfoList().size() > 0) {
                    hasExist = true;
                }
                if (hasExist) {
                    showDiyListDialog(name, info.getLightningDiyEventInfoList());
                } else {
                    openEventsPage(name, -1);
                }
                break;
            case R.id.llayout_sunset:
            case R.id.iv_edit_sunset:
                name = getString(R.string.Sunset);
                if (info.getSunsetDiyEventInfo() != null && info.getSunsetDiyEventInfo().getStartTime().length() > 0) {
                    hasExist = true;
                }
                if (hasExist) {
                    showSingleDiyDialog(name, info.getSunsetDiyEventInfo());
                } else {
                    openEventsPage(name, -1);
                }
                break;
        }
    }
}
