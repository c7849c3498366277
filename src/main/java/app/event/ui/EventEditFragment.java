/*
 * Edits one scheduled lamp event for a weekday: five channel sliders (red, green, blue, warm
 * white, cold white), a start time, and a flash count for the lightning event. Its inputs are
 * static fields on EventsPage (day, event name and id, whether an existing event is edited, the
 * event itself, the flash count) and DayModeManager's current device and day list. Edits go into
 * lampInfo, the data-bound colorModel and the start time of EventsPage.currentEvent. While a
 * slider is dragged, a Handler resends the latest channel command every 110 ms, and one final
 * command is sent on release. onCreate sets up lampInfo, onCreateView adjusts it per event type
 * before loadLampState copies it into the sliders, and onResume/onPause add and remove the socket
 * status observer.
 */
package app.event.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import app.databinding.fragment.FragmentEventBinding;
import app.device.ConnectionSource;
import cn.calvito.socketmodule.SocketFacade;
import de.ralteto.rgbled.activity.EventsPage;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;
import de.ralteto.rgbled.newmodule.MessageParser;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.ToastUtils;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;
import de.ralteto.rgbled.newmodule.bean.LampInfoSet;
import de.ralteto.rgbled.pojo.ModelRGB;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Listener for all six seek bars; every colour slider change updates lampInfo and colorModel
 * together and rebuilds the command string sent to the device.
 */
public class EventEditFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, ConnectionSource {
    /**
     * Working copy of the event's lamp settings: channel levels as decimal strings plus a run mode
     * string ("0" blank, "128" Sunrise, "129" Sunset, "1" Rain, or the flash count for Lightning).
     */
    public LampInfoSet lampInfo;

    SeekBar seekBarRed;
    SeekBar seekBarGreen;
    SeekBar seekBarBlue;
    SeekBar seekBarWarmWhite;
    SeekBar seekBarColdWhite;
    SeekBar seekBarLightning;
    RelativeLayout colorPreviewLayout;
    LinearLayout layoutRed;
    LinearLayout layoutGreen;
    LinearLayout layoutBlue;
    LinearLayout layoutColdWhite;
    LinearLayout layoutWarmWhite;
    LinearLayout lightningBarLayout;
    TextView startTimeText;
    TextView flashesText;
    /**
     * Wall-clock hour and minute read each time the picker opens, used only as its initial value.
     */
    int pickerHour;
    int pickerMinute;
    /**
     * Last time chosen in the picker, in 24-hour form; checks and the stored start time use it as
     * minutes after midnight, e.g. 07:30 becomes 7 * 60 + 30 = 450.
     */
    int selectedHour;
    int selectedMinute;
    /**
     * Cleared when the picker opens and set in onTimeSet, so the dismiss listener can tell an OK
     * from a cancel.
     */
    boolean timePicked;
    Context context;
    /**
     * True once the current start time has passed the checks (or from the start when editing an
     * existing event); a rejected pick sets it back to false.
     */
    public boolean timeValid;
    /**
     * Model bound to the layout through binding.setRgb; its setters are kept in step with the
     * sliders and the picked time.
     */
    private ModelRGB colorModel;

    /**
     * Device command: a leading 1, then cold white, warm white, red, green and blue, joined by
     * dashes; the initial value has every channel at 0.
     */
    private String lampCommand = "1-0-0-0-0-0";
    /**
     * Drives the resend loop that runs while a colour slider is being dragged; created in
     * onCreate.
     */
    private Handler commandHandler;
    /**
     * Receives socket events for the current device while the fragment is resumed.
     */
    private Observer statusObserver;

    /**
     * Returns whether the selected time clashes in the current weekday's day mode, using that
     * day's lightning-specific checks.
     */
    private boolean hasLightningConflict() {
        // Position of EventsPage.weekDay in the day list; the same index is used with
        // getDayModes() right after.
        int index = DayModeManager.getInstance().indexOfWeek(EventsPage.weekDay);

        boolean conflict;

        // An existing event is checked with its name and id as well as the time; a new one with
        // the time alone. Both pass the minutes as a string, e.g. "450".
        if (EventsPage.editingExisting) {
            conflict = DayModeManager.getInstance()
                    .getDayModes().get(index)
                    .checkLightningErrorByEdit(String.valueOf(selectedHour * 60 + selectedMinute), EventsPage.eventName, EventsPage.eventId);
        } else {
            conflict = DayModeManager.getInstance()
                    .getDayModes().get(index)
                    .checkLightningError(String.valueOf(selectedHour * 60 + selectedMinute));
        }

        return conflict;
    }

    /**
     * Same as hasLightningConflict, but with the general checks used for every event other than
     * Lightning.
     */
    private boolean hasEventConflict() {
        boolean conflict;
        int index = DayModeManager.getInstance().indexOfWeek(EventsPage.weekDay);

        if (EventsPage.editingExisting) {
            conflict = DayModeManager.getInstance()
                    .getDayModes().get(index)
                    .checkErrorByEdit(String.valueOf(selectedHour * 60 + selectedMinute), EventsPage.eventName, EventsPage.eventId);
        } else {
            conflict = DayModeManager.getInstance()
                    .getDayModes().get(index)
                    .checkError(String.valueOf(selectedHour * 60 + selectedMinute));
        }

        return conflict;
    }

    /**
     * Copies lampInfo into the sliders and colorModel, sets the start-time label and, for
     * Lightning, the flash count, then repaints the preview.
     */
    private void loadLampState() {
        // Only edited events and a new Sunset or Rain get stored channel values; a new event of
        // any other type keeps the sliders as the layout created them.
        if (EventsPage.editingExisting ||
                context.getString(R.string.Sunset).equals(EventsPage.eventName) ||
                context.getString(R.string.Rain).equals(EventsPage.eventName)) {
            // The slider listeners are not registered yet when this runs, so setProgress does not
            // reach onProgressChanged; that is why colorModel is set explicitly beside each
            // slider.
            seekBarRed.setProgress(Integer.valueOf(lampInfo.getRed()));
            colorModel.setColorRed(Integer.valueOf(lampInfo.getRed()));

            seekBarGreen.setProgress(Integer.valueOf(lampInfo.getGreen()));
            colorModel.setColorGreen(Integer.valueOf(lampInfo.getGreen()));

            seekBarBlue.setProgress(Integer.valueOf(lampInfo.getBlue()));
            colorModel.setColorBlue(Integer.valueOf(lampInfo.getBlue()));

            seekBarWarmWhite.setProgress(Integer.valueOf(lampInfo.getYellow()));
            colorModel.setColorWarmWhite(Integer.valueOf(lampInfo.getYellow()));

            seekBarColdWhite.setProgress(Integer.valueOf(lampInfo.getWhite()));
            colorModel.setColorColdWhite(Integer.valueOf(lampInfo.getWhite()));
        }

        // Lightning also shows its flash count; every other event sets only the label.
        if (context.getString(R.string.Lightning).equals(EventsPage.eventName)) {
            String startTimeTagString;
            // With no stored start time the label shows just its prefix; otherwise the prefix is
            // followed by the stored minutes as formatted by TimeFormatUtil.
            if (EventsPage.currentEvent.getStartTime() == null) {
                startTimeTagString = context.getString(R.string.START_TIME);
            } else {
                startTimeTagString = context.getString(R.string.START_TIME)
                        + TimeFormatUtil.toMinutesSeconds(EventsPage.currentEvent.getStartTime());
            }

            startTimeText.setText(startTimeTagString);

            // Mirrors the stored run mode into EventsPage.runMode so that onResume() restores the same
            // count.
            if (EventsPage.editingExisting) {
                // The run mode is stored as a string and, for Lightning, holds the flash count.
                int runMode = Integer.valueOf(EventsPage.currentEvent.getStartLampInfo().getRunMode());
                flashesText.setText(getString(R.string.Flashes_num, runMode));
                EventsPage.runMode = runMode;
                // The bar is zero-based while the count starts at 1, e.g. 3 flashes puts the bar
                // at 2.
                seekBarLightning.setProgress(runMode - 1);
            } else {
                // A new lightning event starts at one flash, replacing the "0" run mode set in
                // onCreate.
                flashesText.setText(getString(R.string.Flashes_num, 1));
                lampInfo.setRunMode(String.valueOf(1));
            }
        } else {
            String startTimeTagString;
            if (EventsPage.currentEvent.getStartTime() == null) {
                startTimeTagString = context.getString(R.string.START_TIME);
            } else {
                startTimeTagString = context.getString(R.string.START_TIME)
                        + TimeFormatUtil.toMinutesSeconds(EventsPage.currentEvent.getStartTime());
            }

            startTimeText.setText(startTimeTagString);
        }

        // Repaints the preview from the slider positions set above.
        updateColorPreview();
    }

    /**
     * Keeps the context for the getString and resource lookups done in onCreate, onCreateView and
     * later callbacks, all of which run after attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // message 0 resends the current command every 110 ms, message 1 stops it
        commandHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // removeMessages(0) before rescheduling keeps at most one resend pending, so a
                    // second message 0 does not start a parallel loop. Started at t = 0, the
                    // command goes out at 0, 110, 220 ms and so on until message 1 arrives.
                    case 0: {
                        // Sends whatever lampCommand holds at that moment, so onProgressChanged
                        // changes are picked up on the next tick.
                        DeviceCommands.sendLampValues(lampCommand, DayModeManager.getInstance().getInfo());
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, 110);
                        break;
                    }
                    case 1: {
                        // Clears every pending message and callback, which ends the loop started
                        // by message 0.
                        removeCallbacksAndMessages(null);
                        break;
                    }
                }
            }
        };

        // Reacts to maps published for the device: "success" sends a handshake, "receive" passes
        // the raw bytes to MessageParser.dispatch.
        statusObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Payloads that are not maps, or maps without an "event" string, are ignored.
                if (!(data instanceof Map)) return;
                Map map = (Map) data;
                String event = (String) map.get("event");
                if (event == null) return;
                if (event.equals("success")) {
                    DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                } else if (event.equals("error")) {
                    int code = (Integer) map.get("code");
                } else if (event.equals("receive")) {
                    byte[] msg = (byte[]) map.get("msg");
                    final String msgText = new String(msg);
                    MessageParser.dispatch(msg);
                }
            }
        };

        // The creator must supply a ModelRGB under the key "event"; the cast and the call on
        // getArguments() fail if it is missing or of another type.
        colorModel = (ModelRGB) getArguments().getSerializable("event");
        lampInfo = new LampInfoSet();
        // A new event starts from a blank set whose run mode is "0"; onCreateView then sets the
        // run mode for special events.
        lampInfo.setRunMode("0");

        // An existing event counts as valid without a new time being picked, and its lampInfo
        // comes from clone() of the stored start lamp info.
        if (EventsPage.editingExisting) {
            timeValid = true;
            lampInfo = (LampInfoSet) EventsPage.currentEvent.getStartLampInfo().clone();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Runs after onCreateView, so lampInfo already reflects any Sunset or Rain adjustment made
        // there.
        super.onResume();

        // Keyed by device IP. onPause() must remove the same observer under the same IP.
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), statusObserver);

        // Lightning sends nothing here; it restores the flash count from EventsPage.runMode, which
        // loadLampState or the bar itself keeps up to date.
        if (context.getString(R.string.Lightning).equals(EventsPage.eventName)) {
            int runMode = EventsPage.runMode;
            flashesText.setText(getString(R.string.Flashes_num, runMode));
            seekBarLightning.setProgress(runMode - 1);
        } else {
            LampInfoSet info = lampInfo;

            if (context.getString(R.string.Sunrise).equals(EventsPage.eventName)) {
                // Sunrise sends every channel at 0.
                DeviceCommands.sendLampValues("1-0-0-0-0-0", DayModeManager.getInstance().getInfo());
            } else {
                // Other events send their current levels, in the same channel order as
                // lampCommand.
                String transCmd = "1-" + info.getWhite() + "-" + info.getYellow() + "-" + info.getRed() + "-" + info.getGreen() + "-" + info.getBlue();
                DeviceCommands.sendLampValues(transCmd, DayModeManager.getInstance().getInfo());
            }
        }
    }

    /**
     * Undoes the registration made in onResume().
     */
    @Override
    public void onPause() {
        super.onPause();

        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), statusObserver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated through data binding so the layout can read colorModel; the views below are
        // looked up by id on the root.
        FragmentEventBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_event, container, false);
        View v = binding.getRoot();

        // seek bars
        colorPreviewLayout = v.findViewById(R.id.layout_color);
        // The "4" ids belong to warm white and the "5" ids to cold white; this pairing recurs in
        // the seek bars and the long-press dialogs.
        layoutRed = v.findViewById(R.id.layout_colorR);
        layoutGreen = v.findViewById(R.id.layout_color2);
        layoutBlue = v.findViewById(R.id.layout_color3);
        layoutColdWhite = v.findViewById(R.id.layout_color5);
        layoutWarmWhite = v.findViewById(R.id.layout_color4);
        lightningBarLayout = v.findViewById(R.id.lightning_bar);

        seekBarRed = v.findViewById(R.id.seek_bar_color1);
        seekBarGreen = v.findViewById(R.id.seek_bar_color2);
        seekBarBlue = v.findViewById(R.id.seek_bar_color3);
        seekBarWarmWhite = v.findViewById(R.id.seek_bar_color4);
        seekBarColdWhite = v.findViewById(R.id.seek_bar_color5);
        seekBarLightning = v.findViewById(R.id.seek_bar_lightning);

        // special events
        if (context.getString(R.string.Sunrise).equals(EventsPage.eventName)) {
            // Sunrise hides the five channel rows but keeps their space (INVISIBLE) and sets run
            // mode "128"; Sunset and Rain below use "129" and "1".
            layoutRed.setVisibility(View.INVISIBLE);
            layoutGreen.setVisibility(View.INVISIBLE);
            layoutBlue.setVisibility(View.INVISIBLE);
            layoutColdWhite.setVisibility(View.INVISIBLE);
            layoutWarmWhite.setVisibility(View.INVISIBLE);
            lampInfo.setRunMode("128");
        } else if (context.getString(R.string.Sunset).equals(EventsPage.eventName)) {
            // A new Sunset or Rain starts from the sunrise event's end state when the day has one.
            // Without it, the blank lampInfo from onCreate() is kept.
            if (!EventsPage.editingExisting) {
                int index = DayModeManager.getInstance().indexOfWeek(EventsPage.weekDay);
                DayModeInfo dayModeInfo = DayModeManager.getInstance().getDayModes().get(index);
                if (dayModeInfo.getSunriseDiyEventInfo() != null)
                    lampInfo = (LampInfoSet) dayModeInfo.getSunriseDiyEventInfo().getEndLampInfo().clone();
            }

            // Set after any clone of the sunrise end state, so a copied run mode is always
            // replaced.
            lampInfo.setRunMode("129");
        } else if (context.getString(R.string.Rain).equals(EventsPage.eventName)) {
            if (!EventsPage.editingExisting) {
                int index = DayModeManager.getInstance().indexOfWeek(EventsPage.weekDay);
                DayModeInfo dayModeInfo = DayModeManager.getInstance().getDayModes().get(index);
                if (dayModeInfo.getSunriseDiyEventInfo() != null)
                    lampInfo = (LampInfoSet) dayModeInfo.getSunriseDiyEventInfo().getEndLampInfo().clone();
            }

            // Rain takes the same starting state as Sunset but run mode "1".
            lampInfo.setRunMode("1");
        }

        flashesText = v.findViewById(R.id.tv_lightning_bar);

        // The flash-count bar and its text start hidden for every event; the Lightning block
        // further down shows them again.
        seekBarLightning.setVisibility(View.GONE);
        flashesText.setVisibility(View.GONE);

        // time
        startTimeText = v.findViewById(R.id.tv_start_time);

        getActivity().getFragmentManager();


        //store lamp-model instance to xml-binding-variables
        binding.setRgb(colorModel);


        // time change listeners
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current time, not at the event's stored start time.
                Calendar now = Calendar.getInstance();
                pickerHour = now.get(Calendar.HOUR_OF_DAY);
                pickerMinute = now.get(Calendar.MINUTE);
                // Reset on every open so that a cancelled dialog is not mistaken for an earlier
                // OK.
                timePicked = false;
                // The final true argument selects 24-hour mode, so hour is always 0 to 23.
                TimePickerDialog timePicker = new TimePickerDialog(getActivity(), R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Zero-pads both parts, e.g. hour 7 and minute 5 give "07:05".
                        String hourText = String.format(Locale.getDefault(), "%02d", hour);
                        String minuteText = String.format(Locale.getDefault(), "%02d", minute);
                        timePicked = true;
                        selectedHour = hour;
                        selectedMinute = minute;
                        // colorModel takes the picked time at once, before the dismiss listener
                        // has checked it.
                        colorModel.setHour(hour);
                        colorModel.setMinute(minute);
                        colorModel.setSelectedTime(hourText + ":" + minuteText);
                    }
                }, pickerHour, pickerMinute, true);

                // Runs on every dismissal; a cancel leaves everything as it was, while a time set
                // through OK is validated here.
                timePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!timePicked) return;
                        String eventStartTimeTagString = context.getString(R.string.START_TIME);

                        // Lightning uses its own checks and has no end-time rule.
                        if (context.getString(R.string.Lightning).equals(EventsPage.eventName)) {
                            if (hasLightningConflict()) {
                                // On a clash the label shows a reset prompt and a toast repeats
                                // it; the event's stored start time is left unchanged.
                                timeValid = false;
                                startTimeText.setText(R.string.please_reset_time);
                                String tip = getString(R.string.please_reset_time);
                                ToastUtils.showToast(tip);

                            } else {
                                timeValid = true;
                                String hourText = String.format(Locale.getDefault(), "%02d", selectedHour);
                                String minuteText = String.format(Locale.getDefault(), "%02d", selectedMinute);
                                startTimeText.setText(eventStartTimeTagString + (hourText + ":" + minuteText));

                                // Stored as minutes after midnight in string form, e.g. 21:15
                                // becomes "1275".
                                EventsPage.currentEvent.setStartTime(String.valueOf(selectedHour * 60 + selectedMinute));
                            }
                        } else {
                            if (hasEventConflict()) {
                                timeValid = false;
                                startTimeText.setText(R.string.please_reset_time);
                                String tip = getString(R.string.please_reset_time);
                                ToastUtils.showToast(tip);
                            } else {
                                // An end time of "0" skips this check. Otherwise the start must be
                                // strictly before the end: with end "600" (10:00), a pick of 10:00
                                // gives 600 - 600 = 0 and is rejected, while 09:59 gives -1 and is
                                // accepted.
                                if (Integer.valueOf(EventsPage.currentEvent.getEndTime()) != 0) {
                                    int minutesPastEnd = selectedHour * 60 + selectedMinute - Integer.valueOf(EventsPage.currentEvent.getEndTime());

                                    if (minutesPastEnd >= 0) {
                                        String tip = getString(R.string.Start_time_greater_than_stop_time_Enter_again);
                                        ToastUtils.showToast(tip);

                                        // A rejected pick puts the label back to the stored start
                                        // time and returns before timeValid or the stored time are
                                        // touched.
                                        String startTime = TimeFormatUtil.toMinutesSeconds(EventsPage.currentEvent.getStartTime());
                                        startTimeText.setText(context.getString(R.string.START_TIME) + startTime);
                                        return;
                                    }
                                }

                                // Accepted: the label shows the padded time and the event stores
                                // the new minutes.
                                timeValid = true;
                                String hourText = String.format(Locale.getDefault(), "%02d", selectedHour);
                                String minuteText = String.format(Locale.getDefault(), "%02d", selectedMinute);
                                startTimeText.setText(eventStartTimeTagString + (hourText + ":" + minuteText));

                                EventsPage.currentEvent.setStartTime(String.valueOf(selectedHour * 60 + selectedMinute));
                            }
                        }
                    }
                });

                timePicker.show();
            }
        });

        // device type "1" hides the RGB controls
        if ("1".equals(DayModeManager.getInstance().getInfo().getDeviceType())) {
            // Hides the preview and the red, green and blue rows; the warm and cold white rows
            // stay visible.
            colorPreviewLayout.setVisibility(View.GONE);
            layoutRed.setVisibility(View.GONE);
            layoutGreen.setVisibility(View.GONE);
            layoutBlue.setVisibility(View.GONE);
            v.findViewById(R.id.color_show).setVisibility(View.INVISIBLE);
        }

        // Must run after the special-event block above, which may replace lampInfo, and before the
        // listeners below are registered.
        loadLampState();

        // register seekbarListeners
        seekBarRed.setOnSeekBarChangeListener(this);
        // Registered only after loadLampState, so restoring saved levels neither rebuilds
        // lampCommand through onProgressChanged nor sends anything.
        seekBarGreen.setOnSeekBarChangeListener(this);
        seekBarBlue.setOnSeekBarChangeListener(this);
        seekBarWarmWhite.setOnSeekBarChangeListener(this);
        seekBarColdWhite.setOnSeekBarChangeListener(this);
        seekBarLightning.setOnSeekBarChangeListener(this);

        // Lightning shows only the flash-count bar and sets all five channel strings of lampInfo
        // to "0", after loadLampState has already copied the earlier values into the sliders.
        if (context.getString(R.string.Lightning).equals(EventsPage.eventName)) {
            colorPreviewLayout.setVisibility(View.GONE);
            layoutRed.setVisibility(View.GONE);
            layoutGreen.setVisibility(View.GONE);
            layoutBlue.setVisibility(View.GONE);
            layoutWarmWhite.setVisibility(View.GONE);
            layoutColdWhite.setVisibility(View.GONE);
            lightningBarLayout.setVisibility(View.VISIBLE);
            v.findViewById(R.id.color_show).setVisibility(View.INVISIBLE);
            seekBarLightning.setVisibility(View.VISIBLE);
            flashesText.setVisibility(View.VISIBLE);
            lampInfo.setWhite("0");
            lampInfo.setYellow("0");
            lampInfo.setRed("0");
            lampInfo.setGreen("0");
            lampInfo.setBlue("0");
        }

        // Long-pressing a channel label opens a numeric entry dialog for that channel; red here,
        // the other four below work the same way.
        v.findViewById(R.id.tv_color1).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText input = new EditText(getContext());

                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setTextColor(Color.BLACK);
                builder.setTitle(R.string.Red);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty entry leaves 0. Digits are parsed with BigInteger and capped at
                        // Integer.MAX_VALUE before intValue(), so long input cannot wrap:
                        // "99999999999" becomes 2147483647 and then 255 below.
                        String text = input.getText().toString().trim();
                        int ret = 0;
                        if (text != null && text.length() > 0)
                            ret = new BigInteger(text).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
                        // Clamped to the slider range 0 to 255, e.g. 300 becomes 255.
                        if (ret > 255)
                            ret = 255;
                        else if (ret < 0)
                            ret = 0;
                        // setProgress reaches onProgressChanged because the listener is registered
                        // by now; the direct onStopTrackingTouch call then sends the value to the
                        // device once, as a released drag would.
                        seekBarRed.setProgress(ret);
                        onStopTrackingTouch(seekBarRed);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog dialog = builder.create();
                // The dialog cannot be dismissed by back or an outside tap, only by OK or Cancel.
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });

        // Same entry dialog as red, writing to the green slider.
        v.findViewById(R.id.tv_color2).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText input = new EditText(getContext());

                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setTextColor(Color.BLACK);
                builder.setTitle(R.string.Green);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        int ret = 0;
                        if (text != null && text.length() > 0)
                            ret = new BigInteger(text).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
                        if (ret > 255)
                            ret = 255;
                        else if (ret < 0)
                            ret = 0;
                        seekBarGreen.setProgress(ret);
                        onStopTrackingTouch(seekBarGreen);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });

        // Same entry dialog as red, writing to the blue slider.
        v.findViewById(R.id.tv_color3).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText input = new EditText(getContext());

                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setTextColor(Color.BLACK);
                builder.setTitle(R.string.Blue);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        int ret = 0;
                        if (text != null && text.length() > 0)
                            ret = new BigInteger(text).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
                        if (ret > 255)
                            ret = 255;
                        else if (ret < 0)
                            ret = 0;
                        seekBarBlue.setProgress(ret);
                        onStopTrackingTouch(seekBarBlue);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });

        // Same entry dialog as red, writing to the warm white slider, which sets lampInfo's yellow
        // value.
        v.findViewById(R.id.tv_color4).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText input = new EditText(getContext());

                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setTextColor(Color.BLACK);
                builder.setTitle(R.string.Warm_White);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        int ret = 0;
                        if (text != null && text.length() > 0)
                            ret = new BigInteger(text).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
                        if (ret > 255)
                            ret = 255;
                        else if (ret < 0)
                            ret = 0;
                        seekBarWarmWhite.setProgress(ret);
                        onStopTrackingTouch(seekBarWarmWhite);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });

        // Same entry dialog as red, writing to the cold white slider, which sets lampInfo's white
        // value.
        v.findViewById(R.id.tv_color5).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText input = new EditText(getContext());

                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setTextColor(Color.BLACK);
                builder.setTitle(R.string.Cold_White);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        int ret = 0;
                        if (text != null && text.length() > 0)
                            ret = new BigInteger(text).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
                        if (ret > 255)
                            ret = 255;
                        else if (ret < 0)
                            ret = 0;
                        seekBarColdWhite.setProgress(ret);
                        onStopTrackingTouch(seekBarColdWhite);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });

        return v;
    }

    /**
     * Paints the preview from the red, green and blue sliders only; the white channels do not
     * affect it.
     */
    void updateColorPreview() {
        int red = seekBarRed.getProgress();
        int green = seekBarGreen.getProgress();
        int blue = seekBarBlue.getProgress();

        float[] hsv = new float[3];
        Color.RGBToHSV(red, green, blue, hsv);
        // Replaces the value component of the HSV triple with a fixed number before converting
        // back, so only hue and saturation come from the sliders.
        hsv[2] = 255;

        // All three at 0 are painted black directly, without going through the HSV conversion and
        // its forced value.
        if (red == 0 && green == 0 && blue == 0) {
            colorPreviewLayout.setBackgroundColor(Color.BLACK);
        } else {
            colorPreviewLayout.setBackgroundColor(Color.HSVToColor(hsv));
        }
    }

    /**
     * Runs on every progress step, whether from a drag, the dialogs or setProgress calls made
     * after registration. It updates lampInfo and colorModel and rebuilds lampCommand for the
     * resend loop, but sends nothing itself.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seek_bar_color1: {
                colorModel.setColorRed(progress);
                lampInfo.setRed(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                // The changed channel is written from progress and the others from lampInfo, e.g.
                // red at 200 with white "10", yellow "0", green "5", blue "0" gives
                // "1-10-0-200-5-0".
                lampCommand = "1-" + info.getWhite() + "-" + info.getYellow() + "-" + progress + "-" + info.getGreen() + "-" + info.getBlue();
                break;
            }
            case R.id.seek_bar_color2: {
                colorModel.setColorGreen(progress);
                lampInfo.setGreen(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                lampCommand = "1-" + info.getWhite() + "-" + info.getYellow() + "-" + info.getRed() + "-" + progress + "-" + info.getBlue();
                break;
            }
            case R.id.seek_bar_color3: {
                colorModel.setColorBlue(progress);
                lampInfo.setBlue(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                lampCommand = "1-" + info.getWhite() + "-" + info.getYellow() + "-" + info.getRed() + "-" + info.getGreen() + "-" + progress;
                break;
            }
            case R.id.seek_bar_color4: {
                colorModel.setColorWarmWhite(progress);
                lampInfo.setYellow(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                lampCommand = "1-" + info.getWhite() + "-" + progress + "-" + info.getRed() + "-" + info.getGreen() + "-" + info.getBlue();
                break;
            }
            case R.id.seek_bar_color5: {
                colorModel.setColorColdWhite(progress);
                lampInfo.setWhite(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                lampCommand = "1-" + progress + "-" + info.getYellow() + "-" + info.getRed() + "-" + info.getGreen() + "-" + info.getBlue();
                break;
            }
            // The flash count is progress + 1 and is mirrored into EventsPage.runMode and
            // lampInfo's run mode, e.g. progress 4 gives 5 flashes.
            case R.id.seek_bar_lightning: {
                flashesText.setText(getString(R.string.Flashes_num, progress + 1));
                EventsPage.runMode = progress + 1;
                lampInfo.setRunMode(String.valueOf(progress + 1));
                break;
            }
        }

        // Also runs for the lightning bar, where the preview is hidden.
        updateColorPreview();
    }

    /**
     * Starts the 110 ms resend loop for colour sliders; the lightning bar only changes a count and
     * sends no command.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.seek_bar_lightning) return;

        commandHandler.sendEmptyMessage(0);
    }

    /**
     * Ends a drag or a dialog entry: stops the resend loop, then sends the final value once. It
     * rewrites lampInfo and colorModel as onProgressChanged does, so the result stays the same
     * when this is called without a drag.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Posted before the direct send below; since message 1 clears the queue, no queued resend
        // follows the final command.
        commandHandler.sendEmptyMessage(1);
        int progress = seekBar.getProgress();

        switch (seekBar.getId()) {
            case R.id.seek_bar_color1: {
                colorModel.setColorRed(progress);
                lampInfo.setRed(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                String cmd = "1-" + info.getWhite() + "-" + info.getYellow() + "-" + progress + "-" + info.getGreen() + "-" + info.getBlue();
                DeviceCommands.sendLampValues(cmd, DayModeManager.getInstance().getInfo());
                break;
            }
            case R.id.seek_bar_color2: {
                colorModel.setColorGreen(progress);
                lampInfo.setGreen(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                String cmd = "1-" + info.getWhite() + "-" + info.getYellow() + "-" + info.getRed() + "-" + progress + "-" + info.getBlue();
                DeviceCommands.sendLampValues(cmd, DayModeManager.getInstance().getInfo());
                break;
            }
            case R.id.seek_bar_color3: {
                colorModel.setColorBlue(progress);
                lampInfo.setBlue(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                String cmd = "1-" + info.getWhite() + "-" + info.getYellow() + "-" + info.getRed() + "-" + info.getGreen() + "-" + progress;
                DeviceCommands.sendLampValues(cmd, DayModeManager.getInstance().getInfo());
                break;
            }
            case R.id.seek_bar_color4: {
                colorModel.setColorWarmWhite(progress);
                lampInfo.setYellow(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                String cmd = "1-" + info.getWhite() + "-" + progress + "-" + info.getRed() + "-" + info.getGreen() + "-" + info.getBlue();
                DeviceCommands.sendLampValues(cmd, DayModeManager.getInstance().getInfo());
                break;
            }
            case R.id.seek_bar_color5: {
                colorModel.setColorColdWhite(progress);
                lampInfo.setWhite(String.valueOf(progress));
                LampInfoSet info = lampInfo;
                String cmd = "1-" + progress + "-" + info.getYellow() + "-" + info.getRed() + "-" + info.getGreen() + "-" + info.getBlue();
                DeviceCommands.sendLampValues(cmd, DayModeManager.getInstance().getInfo());
                break;
            }
            // The lightning bar sends nothing here; its count is only stored.
            case R.id.seek_bar_lightning: {
                flashesText.setText(getString(R.string.Flashes_num, progress + 1));
                EventsPage.runMode = progress + 1;
                lampInfo.setRunMode(String.valueOf(progress + 1));
                break;
            }
        }

        updateColorPreview();
    }
}
