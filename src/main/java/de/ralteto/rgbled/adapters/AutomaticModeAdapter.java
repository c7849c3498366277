/*
 * Lists the automatic lighting modes and sends the user's choices and options to the device.
 * getView fills each row from a TextPair and highlights the row whose position equals the static
 * AutomaticMode.selectedMode. For that row it also pushes the graph image and mode number into
 * views owned by the AutomaticMode screen. Tapping a name sends a run-mode command, and the
 * details icon opens a dialog whose checkboxes and time pickers rebuild a nine-field,
 * dash-separated options string from the shared Info in DayModeManager. While that dialog is
 * showing, a socket observer registered under the device IP answers connection and message events.
 */
package de.ralteto.rgbled.adapters;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.calvito.socketmodule.SocketFacade;
import de.ralteto.rgbled.activity.AutomaticMode;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;
import de.ralteto.rgbled.newmodule.MessageParser;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.bean.Info;
import de.ralteto.rgbled.pojo.ObservableModel;
import de.ralteto.rgbled.pojo.TextPair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Every listener captures its row's position, so listeners are set again on each getView call, not
 * only when a row is inflated. All dialogs read and write the one Info held by DayModeManager, so
 * each options string sent reflects that Info at the moment of the click.
 */
public class AutomaticModeAdapter  extends BaseAdapter {

    /**
     * Backing list, stored by reference, so the caller's changes show after notifyDataSetChanged.
     * The left of each pair is the shown name and the right is a drawable resource name that is
     * looked up only for the selected row.
     */
    private ArrayList<TextPair> items;
    /**
     * Typed as Context but cast to AutomaticMode in getView and its listeners, so the adapter must
     * be built with that activity or those casts throw ClassCastException.
     */
    private Context activity;
    private LayoutInflater inflater;
    /**
     * Set to the tapped view's context when a mode name is clicked and returned by getContext; it
     * stays null until the first such click.
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The inflater is fetched once here and reused for every row; the dialog listeners fetch their
     * own from the same activity.
     */
    public AutomaticModeAdapter(Context activity, ArrayList<TextPair> items) {
        this.items = items;
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // One row per TextPair; an empty list gives an empty view, and nothing else in getView
        // runs.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can only be told apart by position, which is what all
        // listeners here capture.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available; attachToRoot is false because the
        // ListView adds the row to the parent itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_automatic, parent, false);

            holder = new ViewHolder();
            holder.infoIcon = (ImageView) convertView.findViewById(R.id.iv_am_info);
            holder.detailsIcon = (ImageView) convertView.findViewById(R.id.iv_am_details);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_auto_mode_name);
            holder.parentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_am_parent);

            // The holder is stored in the tag so recycled rows skip the findViewById lookups in
            // the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TextPair item = items.get(position);
        holder.nameText.setText(item.getLeft());

        ((AutomaticMode)activity).chooseModeLayout.setVisibility(View.VISIBLE);

        // Only one row can match, since selectedMode is a single static index shared with the
        // AutomaticMode screen.
        if (AutomaticMode.selectedMode == position) {
            holder.parentLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.toolbarJBL));
            holder.nameText.setTextColor(Color.WHITE);

            // getIdentifier returns 0 when no drawable carries the name in the pair's right side,
            // so the name must match a drawable resource exactly.
            int drawableResourceId = activity.getResources().getIdentifier(item.getRight(), "drawable", activity.getPackageName());
            ((AutomaticMode)activity).graphImage.setImageResource(drawableResourceId);

            // The mode-number array is indexed by row position, so it needs at least as many
            // entries as items or this throws ArrayIndexOutOfBoundsException.
            String[] modesNumbersArray = activity.getResources().getStringArray(R.array.array_am_modes);
            ((AutomaticMode)activity).modeNumView.setText(modesNumbersArray[position]);

        } else {
            // Non-selected rows are reset explicitly because a recycled view may still carry the
            // selected background and white text.
            holder.parentLayout.setBackgroundColor(Color.TRANSPARENT);
            holder.nameText.setTextColor(Color.BLACK);
        }

        // Selecting a mode updates the shared index, redraws the list and tells the device to run
        // the chosen mode.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContext(v.getContext());
                getContext();
                // notifyDataSetChanged only asks for a new layout, and rows are rebuilt on the
                // next pass, so selectedMode set on the following line is already in place when
                // the highlight is redrawn.
                notifyDataSetChanged();
                AutomaticMode.selectedMode = position;
                ((AutomaticMode)activity).chooseModeLayout.setVisibility(View.VISIBLE);
                // Java adds position and 1 as ints before joining the string, so the third row
                // (position 2) sends "3-1".
                DeviceCommands.sendRunModeAndPower(position+1 + "-1", DayModeManager.getInstance().getInfo());
            }
        });

        // Opens the details dialog; its three checkboxes and two time icons each send a full
        // options string built from the current Info.
        holder.detailsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent because the dialog supplies its own container once
                // setView is applied.
                View dialogView = inflater.inflate(R.layout.dialog_details, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity,  R.style.DialogTheme);
                builder.setView(dialogView);

                CheckBox flashAtNightCheckbox = dialogView.findViewById(R.id.flashAtNightCheckbox);
                ImageView lunchBreakTimeIcon = dialogView.findViewById(R.id.select_time);
                CheckBox lunchBreakCheckbox = dialogView.findViewById(R.id.lunchBreakCheckbox);
                ImageView select_time_shift = dialogView.findViewById(R.id.select_timeShift);
                CheckBox timeShiftCheckbox = dialogView.findViewById(R.id.timeShiftCheckbox);

                /** Fill the checkboxes from Wifi status information*/
                if (DayModeManager.getInstance().getInfo().getFlashPower()) {
                    flashAtNightCheckbox.setChecked(true);
                }
                else {
                    flashAtNightCheckbox.setChecked(false);
                }

                // The new flash value is the inverse of Info.getFlashPower, not the checkbox's own
                // checked state. The other eight fields are copied from Info in this order: lunch
                // power, lunch start (minutesOf, secondsOf), lunch end (minutesOf, secondsOf),
                // shift power, shift time (minutesOf, secondsOf).
                flashAtNightCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DayModeManager.getInstance().getInfo().getFlashPower()) {
                            Info info = DayModeManager.getInstance().getInfo();
                            // Flash on in Info leads here and sends a leading "0"; for example,
                            // with lunch off and shift on, the string starts "0-0-" and has "-1-"
                            // in the shift-power place.
                            StringBuilder sb = new StringBuilder()
                                    .append("0")
                                    .append("-")
                                    .append(info.getLunchPower() ? "1" : "0")
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(info.getShiftTimePower() ? "1" : "0");
                            // The shift time is appended only in this call, so the builder above
                            // holds the first seven fields and this call adds the last two.
                            DeviceCommands.sendAutoModeOptions(sb
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getShiftTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getShiftTime()))
                                    .toString(), DayModeManager.getInstance().getInfo());

                        } else {

                            // Flash off in Info leads here and sends a leading "1"; only the first
                            // field differs from the branch above.
                            Info info = DayModeManager.getInstance().getInfo();
                            StringBuilder sb = new StringBuilder()
                                    .append("1")
                                    .append("-")
                                    .append(info.getLunchPower() ? "1" : "0")
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(info.getShiftTimePower() ? "1" : "0");

                            DeviceCommands.sendAutoModeOptions(sb
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getShiftTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getShiftTime()))
                                    .toString(), DayModeManager.getInstance().getInfo());
                        }
                    }
                });

                // Opens the lunch break dialog. The slots and the four hour and minute strings are
                // filled from Info first, then the time pickers and OK read and change them.
                lunchBreakTimeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog InnerselectTime = builder.create();
                        InnerselectTime.dismiss();

                        LayoutInflater inflater_ = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater_.inflate(R.layout.dialog_lunch_break, null);

                        /** Start Time and Stop Time layout*/
                        LinearLayout startTime = dialogView.findViewById(R.id.startTimeLayout);
                        LinearLayout stopTime = dialogView.findViewById(R.id.stopTimeLayout);

                        /** Lunch textview in the layout*/
                        TextView lunchStart = dialogView.findViewById(R.id.lunchStartTime);
                        TextView lunchStop = dialogView.findViewById(R.id.lunchStopTime);

                        /** Cancel and OK buttons */
                        TextView cancel = dialogView.findViewById(R.id.cancel);
                        TextView ok = dialogView.findViewById(R.id.ok);

                        // Info is read once here for the opening values; the OK handler reads it
                        // again when clicked.
                        Info info = DayModeManager.getInstance().getInfo();

                        // display info from bean response as textView on Dialog
                        lunchStart.setText(TimeFormatUtil.toMinutesSeconds(info.getLunchStartTime()));
                        lunchStop.setText(TimeFormatUtil.toMinutesSeconds(info.getLunchEndTime()));
                        // Both stored lunch times are parsed as integers, so a non-numeric value
                        // throws NumberFormatException before the dialog appears.
                        int lunchStartMinutes = Integer.valueOf(info.getLunchStartTime());
                        int lunchStopMinutes = Integer.valueOf(info.getLunchEndTime());
                        // The stop value is lowered by 2 unless both values are zero. A stored
                        // start of 720 and stop of 752 give 750; a start and stop of 0 and 0 stay
                        // 0.
                        if (lunchStartMinutes != 0 || lunchStopMinutes != 0) {
                            lunchStopMinutes -= 2;
                        }
                        // set the dialog texts
                        lunchStartSlot.setText(TimeFormatUtil.toMinutesSeconds(String.valueOf(lunchStartMinutes)));
                        // The stop slot's text, hour and minute come from the lowered value, while
                        // the start slot takes the stored start unchanged.
                        lunchStopSlot.setText(TimeFormatUtil.toMinutesSeconds(String.valueOf(lunchStopMinutes)));

                        lunchStopSlot.setHour(Integer.parseInt(TimeFormatUtil.minutesOf(String.valueOf(lunchStopMinutes))));
                        lunchStopSlot.setMinute(Integer.parseInt(TimeFormatUtil.secondsOf(String.valueOf(lunchStopMinutes))));
                        // The hour and minute strings are seeded from the stored, unlowered times,
                        // so pressing OK without picking checks the stored start and stop as they
                        // are.
                        lunchStartHour = TimeFormatUtil.minutesOf(info.getLunchStartTime());
                        lunchStartMinute = TimeFormatUtil.secondsOf(info.getLunchStartTime());
                        lunchStopHour = TimeFormatUtil.minutesOf(info.getLunchEndTime());
                        lunchStopMinute = TimeFormatUtil.secondsOf(info.getLunchEndTime());

                        AlertDialog.Builder builder_ = new AlertDialog.Builder(activity, R.style.DialogTheme);
                        builder_.setView(dialogView);
                        builder_.setTitle(R.string.set_lunch_break);

                        // Update dialog text with the selected times

                        if (lunchStartSlot.getText() != null) {
                            // This shows the slot texts just set, replacing the toMinutesSeconds
                            // texts written a few steps earlier.
                            lunchStart.setText(lunchStartSlot.getText());
                        }

                        if (lunchStopSlot.getText() != null) {
                            lunchStop.setText(lunchStopSlot.getText());
                        }
                        // The dialog is shown before its buttons are wired; the listeners set
                        // below still take effect, because they attach to views inside the shown
                        // dialog.
                        AlertDialog selectTime_ = builder_.create();
                        selectTime_.show();
                        // Cancel closes the dialog without sending; any picks already stay in the
                        // slots and hour and minute fields until the dialog is opened again.
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectTime_.dismiss();
                            }
                        });

                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int startTimeInMinutes = Integer.valueOf(lunchStartHour) * 60 + Integer.valueOf(lunchStartMinute);
                                int stopTimeInMinutes = Integer.valueOf(lunchStopHour) * 60 + Integer.valueOf(lunchStopMinute);
                                // The check uses the hour and minute strings, not the slot values
                                // used for sending. Equal times count as invalid as well. When it
                                // fails, the start slot takes the stop slot's text and the dialog
                                // stays open. For example, a start of 12:00 and stop of 12:04 give
                                // 724 - 720 = 4, which is caught by the 5-minute rule below.
                                if( Integer.compare(stopTimeInMinutes, startTimeInMinutes) <= 0) {
                                    lunchStartSlot.setText(lunchStopSlot.getText());
                                    Toast.makeText(activity, R.string.Start_time_is_greater_than_stop_time_Enter_again, Toast.LENGTH_SHORT).show();
                                } else if(stopTimeInMinutes - startTimeInMinutes < 5)
                                {
                                    // A gap of 1 to 4 minutes is rejected here; no text is changed
                                    // and the dialog stays open for another pick.
                                    Toast.makeText(activity, R.string.Stop_time_and_start_time_are_not_less_than_5_minutes, Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    // Only this branch sends and closes the dialog.
                                    Toast.makeText(activity, R.string.Time_accepted, Toast.LENGTH_SHORT).show();

                                    // The start is recomputed the same way as for the check. Only
                                    // the stop is taken from the stop slot.
                                    startTimeInMinutes = Integer.valueOf(lunchStartHour) * 60 + Integer.valueOf(lunchStartMinute);
                                    // The stop value sent is the slot's two parts recombined as
                                    // first part * 60 + second part + 2. This adds back the 2
                                    // taken off when the dialog opened. A picked stop of 12:30
                                    // sets the slot to 12 and 30, so 12*60 + 30 + 2 = 752 is sent.
                                    stopTimeInMinutes = lunchStopSlot.getHour() * 60 + lunchStopSlot.getMinute() + 2;

                                    // The sent stop is capped at 1439 so the added 2 cannot pass
                                    // the end of the day: a picked 23:58 gives 23*60 + 58 + 2 =
                                    // 1440, which becomes 1439.
                                    if (stopTimeInMinutes >= (23*60 + 59)) {
                                        stopTimeInMinutes = 23*60 + 59;
                                    }

                                    // Info is read again at click time, so the flash, lunch power
                                    // and shift fields reflect its state now rather than when the
                                    // dialog opened.
                                    Info info = DayModeManager.getInstance().getInfo();
                                    StringBuilder sb = new StringBuilder()
                                            .append(info.getFlashPower() ? "1" : "0")
                                            .append("-")
                                            .append(info.getLunchPower() ? "1" : "0")
                                            .append("-")
                                            .append(TimeFormatUtil.minutesOf(String.valueOf(startTimeInMinutes)))
                                            .append("-")
                                            .append(TimeFormatUtil.secondsOf(String.valueOf(startTimeInMinutes)))
                                            .append("-")
                                            .append(TimeFormatUtil.minutesOf(String.valueOf(stopTimeInMinutes)))
                                            .append("-")
                                            .append(TimeFormatUtil.secondsOf(String.valueOf(stopTimeInMinutes)))
                                            .append("-")
                                            .append(info.getShiftTimePower() ? "1" : "0");

                                    // Only the lunch start and stop fields are new in this string;
                                    // the other seven fields are copied from Info.
                                    DeviceCommands.sendAutoModeOptions(sb
                                            .append("-")
                                            .append(TimeFormatUtil.minutesOf(info.getShiftTime()))
                                            .append("-")
                                            .append(TimeFormatUtil.secondsOf(info.getShiftTime()))
                                            .toString(), DayModeManager.getInstance().getInfo());

                                    selectTime_.dismiss();
                                }
                            }
                        });

                        // The start picker opens at the current clock time in 24-hour mode, not at
                        // the stored lunch start.
                        startTime.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Calendar calendar = Calendar.getInstance();
                                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                                int currentMinute = calendar.get(Calendar.MINUTE);

                                // Create a new TimePickerDialog
                                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                        // %02d pads single digits, so 8 becomes "08";
                                        // Integer.valueOf in the OK check reads "08" as 8.
                                        String formattedHour = String.format(Locale.getDefault(), "%02d", hourOfDay);
                                        String formattedMinute = String.format(Locale.getDefault(), "%02d", minute);

                                        String selectedTime = formattedHour + ":" + formattedMinute;
                                        // The slot keeps the picked time as ints for sending and
                                        // as text for display, and the padded strings below feed
                                        // the OK check.
                                        lunchStartSlot.setHour(hourOfDay);
                                        lunchStartSlot.setMinute(minute);
                                        lunchStartSlot.setText(selectedTime);
                                        lunchStartSlot.onPropertyReset(1);
                                        lunchStartSlot.onPropertyUpdate(2);
                                        lunchStartSlot.onChange(7);
                                        // The dialog's own text view is updated directly, as the
                                        // slot text is only copied into it when the dialog opens.
                                        lunchStart.setText(selectedTime);
                                        // Remember the chosen hour and minute
                                        lunchStartHour = formattedHour;
                                        lunchStartMinute = formattedMinute;
                                    }
                                }, currentHour, currentMinute, true);

                                // Show the TimePickerDialog
                                timePickerDialog.show();
                            }
                        });
                        // Works like the start picker, but its slot hour and minute are what OK
                        // sends as the stop, with 2 added.
                        stopTime.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Calendar calendar = Calendar.getInstance();
                                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                                int currentMinute = calendar.get(Calendar.MINUTE);

                                // Create a new TimePickerDialog
                                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                                        String formattedHour = String.format(Locale.getDefault(), "%02d", hourOfDay);
                                        String formattedMinute = String.format(Locale.getDefault(), "%02d", minute);

                                        String selectedTime = formattedHour + ":" + formattedMinute;
                                        lunchStopSlot.setHour(hourOfDay);
                                        lunchStopSlot.setMinute(minute);
                                        lunchStopSlot.setText(selectedTime);
                                        lunchStopSlot.onPropertyReset(1);
                                        lunchStopSlot.onPropertyUpdate(2);
                                        lunchStopSlot.onChange(7);
                                        lunchStop.setText(selectedTime);
                                        // Remember the chosen hour and minute
                                        lunchStopHour = formattedHour;
                                        lunchStopMinute = formattedMinute;
                                    }
                                }, currentHour, currentMinute, true);

                                // Show the TimePickerDialog
                                timePickerDialog.show();
                            }
                        });

                    }
                });

                // The checkbox shows Info's lunch power when the dialog opens; clicks below send
                // the toggled value rather than reading the box.
                if (DayModeManager.getInstance().getInfo().getLunchPower()) {
                    lunchBreakCheckbox.setChecked(true);
                }
                else {
                    lunchBreakCheckbox.setChecked(false);
                }

                // Flips only the second field: lunch power on in Info sends "0" there and off
                // sends "1", with all other fields copied from Info.
                lunchBreakCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DayModeManager.getInstance().getInfo().getLunchPower()) {

                            Info info = DayModeManager.getInstance().getInfo();
                            StringBuilder sb = new StringBuilder()
                                    .append(info.getFlashPower() ? "1" : "0")
                                    .append("-")
                                    .append("0")
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(info.getShiftTimePower() ? "1" : "0");

                            DeviceCommands.sendAutoModeOptions(sb
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getShiftTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getShiftTime()))
                                    .toString(), DayModeManager.getInstance().getInfo());

                        } else {

                            Info info = DayModeManager.getInstance().getInfo();
                            StringBuilder sb = new StringBuilder()
                                    .append(info.getFlashPower() ? "1" : "0")
                                    .append("-")
                                    .append("1")
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(info.getShiftTimePower() ? "1" : "0");

                            DeviceCommands.sendAutoModeOptions(sb
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getShiftTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getShiftTime()))
                                    .toString(), DayModeManager.getInstance().getInfo());
                        }
                    }
                });
                // Opens the time shift dialog; OK sends whatever shiftHour and shiftMinute hold at
                // that moment.
                select_time_shift.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog InnerselectTime = builder.create();
                        InnerselectTime.dismiss();

                        LayoutInflater inflater_ = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater_.inflate(R.layout.dialog_time_shift, null);

                        /** time shift time layout*/
                        LinearLayout timeShift = dialogView.findViewById(R.id.shiftTimeLayout);

                        /** Shift start textview in the layout*/
                        TextView shiftStart = dialogView.findViewById(R.id.shiftStartTime);

                        /** Cancel and OK buttons */
                        TextView cancel = dialogView.findViewById(R.id.cancel);
                        TextView ok = dialogView.findViewById(R.id.ok);

                        // The stored shift time seeds both the display and the two shift strings,
                        // so OK without a pick sends the stored value back.
                        Info info = DayModeManager.getInstance().getInfo();

                        // display info from bean response as textView on Dialog
                        shiftStart.setText(TimeFormatUtil.toMinutesSeconds(info.getShiftTime()));
                        // start from the stored shift time until a new one is picked
                        shiftHour = TimeFormatUtil.minutesOf(info.getShiftTime());
                        shiftMinute = TimeFormatUtil.secondsOf(info.getShiftTime());

                        AlertDialog.Builder builder_ = new AlertDialog.Builder(activity, R.style.DialogTheme);
                        builder_.setView(dialogView);
                        builder_.setTitle(R.string.set_time_shift);
                        // Shown before the buttons are wired, as in the lunch dialog.
                        AlertDialog selectTime_ = builder_.create();
                        selectTime_.show();

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectTime_.dismiss();
                            }
                        });

                        // Unlike the lunch OK, there is no check here: it always shows the toast,
                        // sends and closes.
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(activity, R.string.Time_accepted, Toast.LENGTH_SHORT).show();
                                Info info = DayModeManager.getInstance().getInfo();
                                StringBuilder sb = new StringBuilder()
                                        .append(info.getFlashPower() ? "1" : "0")
                                        .append("-")
                                        .append(info.getLunchPower() ? "1" : "0")
                                        .append("-")
                                        .append(TimeFormatUtil.minutesOf(info.getLunchStartTime()))
                                        .append("-")
                                        .append(TimeFormatUtil.secondsOf(info.getLunchStartTime()))
                                        .append("-")
                                        .append(TimeFormatUtil.minutesOf(info.getLunchEndTime()))
                                        .append("-")
                                        .append(TimeFormatUtil.secondsOf(info.getLunchEndTime()))
                                        .append("-")
                                        .append(info.getShiftTimePower() ? "1" : "0");

                                // The last two fields are the shift strings as stored: minutesOf
                                // and secondsOf of Info's shift time, or the zero-padded hour and
                                // minute from a pick.
                                DeviceCommands.sendAutoModeOptions(sb
                                        .append("-")
                                        .append(shiftHour)
                                        .append("-")
                                        .append(shiftMinute)
                                        .toString(), DayModeManager.getInstance().getInfo());

                                selectTime_.dismiss();
                            }
                        });

                        // The shift picker opens at the current clock time in 24-hour mode.
                        timeShift.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Calendar calendar = Calendar.getInstance();
                                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                                int currentMinute = calendar.get(Calendar.MINUTE);
                                // Create a new TimePickerDialog
                                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String formattedHour = String.format(Locale.getDefault(), "%02d", hourOfDay);
                                        String formattedMinute = String.format(Locale.getDefault(), "%02d", minute);
                                        String selectedTime = formattedHour + ":" + formattedMinute;
                                        // Set the formatted time to the TextView
                                        shiftStart.setText(selectedTime);
                                        // Only the strings change here; nothing is sent until OK
                                        // is pressed.
                                        shiftHour = formattedHour;
                                        shiftMinute = formattedMinute;
                                    }
                                }, currentHour, currentMinute, true);
                                // Show the TimePickerDialog
                                timePickerDialog.show();
                            }
                        });


                    }
                });

                // The details dialog is created after its views are wired, so every checkbox and
                // icon listener above is in place when it opens.
                Dialog dialog = builder.create();

                // The socket observer is added while the details dialog is visible, keyed by the
                // device IP from Info.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Called when the dialog becomes visible on the screen
                        SocketFacade.getInstance().addDeviceObserver(
                                DayModeManager.getInstance().getInfo().getIp(),
                                observer);
                    }
                });

                // Dismissal removes the same observer under the same IP, so handshakes and message
                // parsing run only while the details dialog is open.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SocketFacade.getInstance().removeDeviceObserver(
                                DayModeManager.getInstance().getInfo().getIp(),
                                observer);
                    }
                });

                dialog.show();

                // The time shift checkbox is filled and wired after show; it reflects Info at this
                // moment.
                if (DayModeManager.getInstance().getInfo().getShiftTimePower()) {
                    timeShiftCheckbox.setChecked(true);
                }
                else {
                    timeShiftCheckbox.setChecked(false);
                }

                // Flips only the eighth field: shift power on in Info sends "0" there and off
                // sends "1", with the shift time itself copied unchanged.
                timeShiftCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DayModeManager.getInstance().getInfo().getShiftTimePower()) {
                            Info info = DayModeManager.getInstance().getInfo();
                            StringBuilder sb = new StringBuilder()
                                    .append(info.getFlashPower() ? "1" : "0")
                                    .append("-")
                                    .append(info.getLunchPower() ? "1" : "0")
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append("0");
                            DeviceCommands.sendAutoModeOptions(sb
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getShiftTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getShiftTime()))
                                    .toString(), DayModeManager.getInstance().getInfo());

                        } else {

                            Info info = DayModeManager.getInstance().getInfo();
                            StringBuilder sb = new StringBuilder()
                                    .append(info.getFlashPower() ? "1" : "0")
                                    .append("-")
                                    .append(info.getLunchPower() ? "1" : "0")
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchStartTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getLunchEndTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getLunchEndTime())).append("-")
                                    .append("1");

                            DeviceCommands.sendAutoModeOptions(sb
                                    .append("-")
                                    .append(TimeFormatUtil.minutesOf(info.getShiftTime()))
                                    .append("-")
                                    .append(TimeFormatUtil.secondsOf(info.getShiftTime()))
                                    .toString(), DayModeManager.getInstance().getInfo());
                        }
                    }
                });

            }
        });

        // Opens the web page for this row's mode; websiteUrls has five entries, so only positions
        // 0 to 4 have a page and a higher position throws ArrayIndexOutOfBoundsException.
        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity.getApplicationContext(), R.string.jbl_website, Toast.LENGTH_SHORT).show();
                String url = websiteUrls[position];
                // An ACTION_VIEW intent with a web link lets the system choose an app to open the
                // page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Started from the activity itself, so no new-task flag is needed.
                activity.startActivity(intent);

            }
        });
        // The same view is returned whether it was inflated or recycled, now bound to this
        // position.
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // The selected row is disabled, so the ListView ignores item clicks on it; the click
        // listeners set on views inside the row still fire.
        return (AutomaticMode.selectedMode != position);
    }

    /**
     * Caches the four row views so a recycled row skips findViewById.
     */
    private class ViewHolder {
        ImageView infoIcon;
        ImageView detailsIcon;
        TextView nameText;
        RelativeLayout parentLayout;
    }

    /**
     * Shift hour and minute sent by the shift dialog's OK; seeded from Info when the dialog opens
     * and replaced by zero-padded picks.
     */
    private String shiftHour;
    private String shiftMinute;
    /**
     * Hold the lunch start and stop as hour, minute and text. The stop slot's hour and minute are
     * what OK sends, and the slots outlive each lunch dialog.
     */
    ObservableModel lunchStartSlot = new ObservableModel();
    ObservableModel lunchStopSlot = new ObservableModel();
    /**
     * The four lunch strings are what the OK check compares; they are seeded from Info when the
     * dialog opens and replaced by picker results.
     */
    private String lunchStartHour;
    private String lunchStartMinute;
    private String lunchStopHour;
    private String lunchStopMinute;
    /**
     * Set in the instance initializer below, so it exists before any details dialog registers it.
     */
    private Observer observer;


    /**
     * One page per mode, indexed by row position in the info icon listener.
     */
    private String[] websiteUrls = {
            "https://www.aquarium-vendor.example/de/themenwelt-aquarium-licht/section/49/licht",
            "https://www.aquarium-vendor.example/de/themenwelt-aquarium-dschungel-aquarium-typ-rio-pantanal/section/36",
            "https://www.aquarium-vendor.example/de/themenwelt-aquarium-felsenriff-aquarientyp-malawi-rocks/section/37",
            "https://www.aquarium-vendor.example/de/themenwelt-aquarium-goldfisch-aquarientyp-goldfish-paradise/section/42",
            "https://www.aquarium-vendor.example/de/themenwelt-aquarium-aquascaping-aquarientyp-dreamscape/section/43"
    };

    {
        // Instance initializers run during construction, before the constructor body, so the same
        // observer object is added and removed across every details dialog.
        observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Only Map payloads are handled, and their "event" entry selects the action; any
                // other payload type is ignored.
                if (data instanceof Map) {
                    String event = (String) ((Map) data).get("event");
                    if (event.equals("success")) {
                        // On "success" a handshake is sent with the current Info.
                        DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                    } else if (event.equals("error")) {
                        // On "error" the code is read and nothing else happens.
                        int code = (int) ((Map) data).get("code");
                    } else if (event.equals("receive")) {
                        // On "receive" the raw bytes under "msg" are passed to
                        // MessageParser.dispatch.
                        byte[] dataArr = (byte[]) ((Map) data).get("msg");
                        MessageParser.dispatch(dataArr);
                    }
                }
            }
        };
    }
}
