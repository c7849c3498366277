/*
 * Lets the user set the end of a lamp event: five channel levels, a flash count for lightning, and
 * the end time, with the levels previewed on the device. onAttach stores the context, and onCreate
 * builds the resend handler, the connection observer and endLampInfo. onCreateView wires the views
 * and seeds them through applyEventState before the slider listeners are attached. Dragging a
 * colour slider streams currentSetting every 110 ms through commandHandler, and releasing it sends
 * the final value once. Static EventsPage fields choose the layout variant and feed the time
 * checks, and an accepted end time is written to EventsPage.currentEvent.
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
import de.ralteto.rgbled.newmodule.bean.LampInfoSet;
import de.ralteto.rgbled.pojo.ModelEvents;
import de.ralteto.rgbled.pojo.ModelRGB;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class EventEndFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, ConnectionSource {

    Context mContext;
    /**
     * The model bound to the layout's value texts, which also holds the chosen end time. It comes
     * from the "event" argument and becomes the end event on EventsPage.modelEvents once the
     * picker opens.
     */
    ModelRGB rgb;


    SeekBar sbRed;
    SeekBar sbGreen;
    SeekBar sbBlue;
    /**
     * The fourth and fifth colour sliders carry warm white and cold white. sbYellow writes the
     * yellow field of endLampInfo, and sbWhite writes the white field.
     */
    SeekBar sbYellow;
    SeekBar sbWhite;
    /**
     * Progress is the flash count minus one.
     */
    SeekBar sbLightning;

    /**
     * The colour preview area. updatePreviewColor repaints its background, and Sunset forces it to
     * black.
     */
    RelativeLayout layColor;
    LinearLayout layRed;
    LinearLayout layGreen;
    LinearLayout layBlue;
    LinearLayout layWhite;
    LinearLayout layYellow;

    /**
     * Holds the tv_start_time Button. Its text shows the stop time, and clicking it opens the
     * picker.
     */
    TextView stopTimeText;
    /**
     * Starting position of the picker: the start event's time when one is set, otherwise the
     * current clock time.
     */
    int startHour;
    int startMinute;

    TextView flashesText;
    private LinearLayout mLayLightning;


    /**
     * End channel levels and flash count, all stored as decimal strings.
     */
    public LampInfoSet endLampInfo;
    /**
     * True once an accepted end time exists, and from the start when editing. The dismiss handler
     * sets it false when the day's conflict check fails.
     */
    public boolean timeSet;
    /**
     * The last time accepted through the picker's OK button. isLightningError and hasError read
     * these values.
     */
    int nextHour;
    int nextMin;
    /**
     * Cleared before each picker opens and set by onTimeSet, so the dismiss handler can tell OK
     * apart from cancel.
     */
    boolean timePicked;

    /**
     * Registered in onResume and applyLampInfo and removed in onPause, each time keyed by the
     * device IP from DayModeManager.
     */
    private Observer mConnectionObserver;
    /**
     * Message codes are described where it is built in onCreate.
     */
    private Handler commandHandler;
    /**
     * The channel string last built by onProgressChanged, in the order
     * 1-white-yellow-red-green-blue. The resend loop sends whatever it holds at each tick.
     */
    private String currentSetting = "1-0-0-0-0-0";
    /**
     * Counts resends by the handler; receivedCount counts received messages.
     */
    private int sentCount;
    private int receivedCount;

    /**
     * Runs each time the page becomes visible again, so the connection observer and the flash
     * display are restored on every return.
     */
    @Override
    public void onResume() {
        // Registers for connection events on the current device IP, then restores the flash count
        // label and slider for lightning. Sunset shows a black preview.
        super.onResume();
        // The IP is read fresh on each resume. It must match the one onPause reads, or the removal
        // will not find this observer.
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), mConnectionObserver);
        if (mContext.getString(R.string.Lightning).equals(EventsPage.eventName)) {
            int runMode = EventsPage.runMode;
            flashesText.setText(getString(R.string.Flashes_num, runMode));
            // Slider progress is zero-based while the flash count starts at 1. For example,
            // runMode 3 sets progress 2.
            sbLightning.setProgress(runMode - 1);
        } else if (mContext.getString(R.string.Sunset).equals(EventsPage.eventName)) {
            // Only the preview turns black here. The sliders for Sunset are hidden once, in
            // onCreateView.
            layColor.setBackgroundColor(Color.BLACK);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the observer registered in onResume with the same device IP.
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), mConnectionObserver);
    }

    /**
     * Inflates through DataBindingUtil so the returned binding can display rgb, then finds each
     * view by id, sets visibility by event kind and device type, seeds values and attaches
     * listeners. Order matters here: applyEventState must run before the slider listeners are
     * attached, and the lightning block must run after it. onAttach must already have set
     * mContext.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false, because the fragment manager adds the returned root to the
        // container itself.
        FragmentEventBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_event, container, false);
        View view = binding.getRoot();

        Bundle args = getArguments();

        if (args != null) {
            // rgb is used below unconditionally, so callers must supply a ModelRGB under the
            // "event" key.
            rgb = (ModelRGB) args.getSerializable("event");
            ModelEvents parentEvent = (ModelEvents) args.getSerializable("parentEvent");
        }

        getActivity().getFragmentManager();

        // Views are looked up by id on the inflated root. These are the same views the binding
        // exposes as fields.
        layColor = view.findViewById(R.id.layout_color);
        layRed = view.findViewById(R.id.layout_colorR);
        layGreen = view.findViewById(R.id.layout_color2);
        layBlue = view.findViewById(R.id.layout_color3);
        layYellow = view.findViewById(R.id.layout_color4);
        layWhite = view.findViewById(R.id.layout_color5);
        mLayLightning = view.findViewById(R.id.lightning_bar);

        sbRed = view.findViewById(R.id.seek_bar_color1);
        sbGreen = view.findViewById(R.id.seek_bar_color2);
        sbBlue = view.findViewById(R.id.seek_bar_color3);
        sbYellow = view.findViewById(R.id.seek_bar_color4);
        sbWhite = view.findViewById(R.id.seek_bar_color5);
        sbLightning = view.findViewById(R.id.seek_bar_lightning);
        flashesText = view.findViewById(R.id.tv_lightning_bar);
        stopTimeText = view.findViewById(R.id.tv_start_time);

        // When no time has been selected, the label is empty rather than showing the stop-time
        // prefix alone.
        String stopTimeLabel = rgb.getSelectedTime() == null ? "" :
                mContext.getString(R.string.STOP_TIME) + rgb.getSelectedTime();
        stopTimeText.setText(stopTimeLabel);

        // 下雨界面的特殊处理, 在事件界面,如果点击了下雨的item则给予自定义闪电数字
        if (!mContext.getString(R.string.Rain).equalsIgnoreCase(EventsPage.eventName)) {
            // This hides the flash controls for every event that is not Rain, including Lightning.
            // The lightning block further down makes them visible again.
            flashesText.setVisibility(View.GONE);
            sbLightning.setVisibility(View.GONE);
        }

        // Sunset events hide the color sliders
        if (mContext.getString(R.string.Sunset).equals(EventsPage.eventName)) {
            layRed.setVisibility(View.INVISIBLE);
            layGreen.setVisibility(View.INVISIBLE);
            layBlue.setVisibility(View.INVISIBLE);
            layWhite.setVisibility(View.INVISIBLE);
            layYellow.setVisibility(View.INVISIBLE);
        }

        // The five channel value texts are filled from rgb on the binding's next pass.
        binding.setRgb(rgb);

        // Tapping the stop-time label opens a 24-hour time picker. The chosen time is checked only
        // when the dialog closes.
        stopTimeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The end time can only be chosen after the start fragment has marked its time as
                // set.
                if (!EventsPage.pagerAdapter.startFragment.timeValid) {
                    ToastUtils.showToast(getString(R.string.Please_set_start_time_first));
                    return;
                }
                final Calendar calendar = Calendar.getInstance();
                // The picker opens at the start event's time when one exists, and otherwise at the
                // current clock time.
                if (EventsPage.modelEvents.getModelRGBStartEvent().getSelectedTime() != null) {
                    // The start hour and minute come from the start event model on
                    // EventsPage.modelEvents, not from the start minutes stored on currentEvent.
                    startHour = EventsPage.modelEvents.getModelRGBStartEvent().getHour();
                    startMinute = EventsPage.modelEvents.getModelRGBStartEvent().getMinute();
                } else {

                    // Calendar.getInstance uses the default time zone, so this fallback is the
                    // device's local clock time.
                    startHour = calendar.get(Calendar.HOUR_OF_DAY);
                    startMinute = calendar.get(Calendar.MINUTE);
                }

                timePicked = false;
                // The final true selects 24-hour mode, which matches the HH:mm labels built in
                // this class.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.DialogTheme,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int nextHour, int nextMin) {
                                // This gives HH:mm with two-digit padding. For example, 7 and 5
                                // become "07:05".
                                String time = String.format(Locale.getDefault(), "%02d", nextHour) + ":" + String.format(Locale.getDefault(), "%02d", nextMin);//format display time

                                timePicked = true;
                                EventEndFragment.this.nextHour = nextHour;
                                EventEndFragment.this.nextMin = nextMin;

                                // rgb receives the picked time before any check runs, so it also
                                // keeps a time that is later rejected. The fixed year, month and
                                // day-code values are written unchanged on every pick.
                                rgb.setHour(nextHour);
                                rgb.setMinute(nextMin);
                                rgb.setSelectedTime(time);
                                rgb.setYear(1);
                                rgb.setMonth(2);
                                rgb.setDayCode(7);
                            }
                        }, EventEndFragment.this.startHour, EventEndFragment.this.startMinute, true);
                // Dismiss also fires when the picker is cancelled; the checks run only on a time
                // picked through OK, held in nextHour and nextMin.
                timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!timePicked) return;
                        String stopTime;
                        // Lightning ends go through the lightning conflict check and a minimum gap
                        // that depends on the flash count. Every other event uses the general
                        // check and a fixed 30-minute gap.
                        if (mContext.getString(R.string.Lightning).equals( EventsPage.eventName)) {
                            //闪电界面特殊处理
                            if (isLightningError()) {
                                // A conflict with the day's other events clears timeSet and
                                // replaces the label with the reset prompt. A gap that is too
                                // short only shows a toast.
                                timeSet = false;
                                stopTimeText.setText(R.string.please_reset_time);
                                //show toast
                                String noticeReset = getString(R.string.please_reset_time);
                                ToastUtils.showToast(noticeReset);
                                return;
                            }
                            // All times here are minutes since midnight, and the start is stored
                            // as a decimal string. For example, an end of 20:15 is 1215, and
                            // against a start of "1200" that gives 15. An end earlier than the
                            // start gives a negative gap, so an end past midnight is always
                            // rejected.
                            int gapMinutes = nextHour * 60 + nextMin - Integer.valueOf(EventsPage.currentEvent.getStartTime());
                            int flashCount = EventsPage.runMode;
                            // A lightning event needs at least one minute more than its flash
                            // count. For example, runMode 3 needs a gap of 4 or more. On failure,
                            // timeSet, the label and the stored end time are left as they were.
                            if (gapMinutes < 1 + flashCount) {
                                // lightning_rule receives the flash count and the measured gap,
                                // for example 3 and 2.
                                String rule = getString(R.string.lightning_rule, flashCount, gapMinutes);
                                ToastUtils.showToast(rule);
                                return;
                            }
                            // Only an accepted time reaches this point, where timeSet, the label
                            // and the stored end all move to the new value together.
                            timeSet = true;
                            stopTime = String.format(Locale.getDefault(), "%02d", nextHour) + ":" + String.format(Locale.getDefault(), "%02d", nextMin);
                            stopTimeText.setText(mContext.getString(R.string.STOP_TIME) + stopTime);
                            // The end time is stored as minutes since midnight in string form, the
                            // same unit the checks above use.
                            EventsPage.currentEvent.setEndTime(String.valueOf(nextHour * 60 + nextMin));

                        } else {
                            if (hasError()) {
                                timeSet = false;
                                stopTimeText.setText(R.string.please_reset_time);
                                String noticeReset = getString(R.string.please_reset_time);
                                ToastUtils.showToast(noticeReset);
                                return;
                            }
                            int gapMinutes = nextHour * 60 + nextMin - Integer.valueOf(EventsPage.currentEvent.getStartTime());
                            // Other events need a gap of at least 30 minutes. For example, start
                            // 1200 with an end of 20:20 gives 20, which is rejected.
                            if (gapMinutes < 30) {
                                // evnet_rule receives only the gap in minutes.
                                String rule = getString(R.string.evnet_rule, gapMinutes);
                                ToastUtils.showToast(rule);
                                return;
                            }
                            timeSet = true;
                            stopTime = String.format(Locale.getDefault(), "%02d", nextHour) + ":" + String.format(Locale.getDefault(), "%02d", nextMin);//format display time
                            stopTimeText.setText(mContext.getString(R.string.STOP_TIME) + stopTime);
                            // The same minutes-since-midnight string as in the lightning branch.
                            // For example, 20:45 is stored as "1245".
                            EventsPage.currentEvent.setEndTime(String.valueOf(nextHour * 60 + nextMin));
                        }


                    }
                });
                timePickerDialog.show();
                // The end event model is set to rgb as soon as the picker opens, before any time
                // is chosen.
                EventsPage.modelEvents.setModelRGBEndEvent(rgb);
            }
        });


        // Device type "1" hides the red, green and blue controls and the colour preview, but
        // leaves the warm and cold white sliders.
        if ("1".equals(DayModeManager.getInstance().getInfo().getDeviceType())) {
            layColor.setVisibility(View.GONE);
            layRed.setVisibility(View.GONE);
            layGreen.setVisibility(View.GONE);
            layBlue.setVisibility(View.GONE);
            // color_show is made invisible rather than gone, so it keeps its space in the layout.
            view.findViewById(R.id.color_show).setVisibility(View.INVISIBLE);
        }
        // This runs before any slider listener is attached, so its setProgress calls do not reach
        // onProgressChanged and do not rebuild currentSetting.
        applyEventState();

        // All six sliders share this fragment as listener, so colour and flash-count changes both
        // flow through onProgressChanged and the touch callbacks.
        sbRed.setOnSeekBarChangeListener(this);
        sbGreen.setOnSeekBarChangeListener(this);
        sbBlue.setOnSeekBarChangeListener(this);
        sbYellow.setOnSeekBarChangeListener(this);
        sbWhite.setOnSeekBarChangeListener(this);
        sbLightning.setOnSeekBarChangeListener(this);


        // This runs after applyEventState, so a lightning event always ends up with all five
        // channels set to "0" in endLampInfo, even when editing one that had colours.
        if (mContext.getString(R.string.Lightning).equals(EventsPage.eventName)) {

            layColor.setVisibility(View.GONE);
            layRed.setVisibility(View.GONE);
            layGreen.setVisibility(View.GONE);
            layBlue.setVisibility(View.GONE);
            layYellow.setVisibility(View.GONE);
            layWhite.setVisibility(View.GONE);

            // The flash controls hidden by the Rain check above are shown again here.
            mLayLightning.setVisibility(View.VISIBLE);
            view.findViewById(R.id.color_show).setVisibility(View.INVISIBLE);
            sbLightning.setVisibility(View.VISIBLE);
            flashesText.setVisibility(View.VISIBLE);
            // With all five channels at "0", sendLampState sends "1-0-0-0-0-0" for this event.
            endLampInfo.setWhite("0");
            endLampInfo.setYellow("0");
            endLampInfo.setRed("0");
            endLampInfo.setGreen("0");
            endLampInfo.setBlue("0");

        }


        // Long-pressing a channel label opens a numeric dialog that sets that slider directly. The
        // five handlers differ only in the dialog title and the slider they drive.
        view.findViewById(R.id.tv_color1).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText localEditText = new EditText(getContext());
                localEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                localEditText.setTextColor(Color.BLACK);
                localBuilder.setTitle(R.string.Red);
                localBuilder.setView(localEditText);
                localBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String val = localEditText.getText().toString().trim();
                        int value = 0;
                        // The input is capped at Integer.MAX_VALUE before conversion, so intValue
                        // cannot wrap. For example, 99999999999 becomes 2147483647 and is then
                        // clamped to 255 below.
                        if (val != null && val.length() > 0)
                            value = new BigInteger(val).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();

                        // The value is clamped to the 0..255 slider range. For example, 300
                        // becomes 255 and an empty field becomes 0.
                        if (value > 255)
                            value = 255;
                        else if (value < 0)
                            value = 0;
                        // With the listener attached, setProgress also runs onProgressChanged,
                        // which updates rgb, endLampInfo and currentSetting before the direct call
                        // below.
                        sbRed.setProgress(value);
                        // Calling the stop handler directly applies the typed value exactly like
                        // the end of a drag: it stores the value in endLampInfo and sends it to
                        // the device.
                        onStopTrackingTouch(sbRed);
                        dialog.dismiss();
                    }
                });

                localBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final Dialog dialog = localBuilder.create();
                // Not cancellable, so only the ok or cancel button closes it.
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });


        // The same dialog for green, driving sbGreen.
        view.findViewById(R.id.tv_color2).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText localEditText = new EditText(getContext());
                localEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                localEditText.setTextColor(Color.BLACK);
                localBuilder.setTitle(R.string.Green);
                localBuilder.setView(localEditText);
                localBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String val = localEditText.getText().toString().trim();
                        int value = 0;
                        if (val != null && val.length() > 0)
                            value = new BigInteger(val).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();

                        if (value > 255)
                            value = 255;
                        else if (value < 0)
                            value = 0;
                        sbGreen.setProgress(value);
                        onStopTrackingTouch(sbGreen);
                        dialog.dismiss();
                    }
                });

                localBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                final Dialog dialog = localBuilder.create();
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });


        // The same dialog for blue, driving sbBlue.
        view.findViewById(R.id.tv_color3).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText localEditText = new EditText(getContext());
                localEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                localEditText.setTextColor(Color.BLACK);
                localBuilder.setTitle(R.string.Blue);
                localBuilder.setView(localEditText);
                localBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String val = localEditText.getText().toString().trim();
                        int value = 0;
                        if (val != null && val.length() > 0)
                            value = new BigInteger(val).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();

                        if (value > 255)
                            value = 255;
                        else if (value < 0)
                            value = 0;
                        sbBlue.setProgress(value);
                        onStopTrackingTouch(sbBlue);
                        dialog.dismiss();
                    }
                });

                localBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final Dialog dialog = localBuilder.create();
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });

        // The warm white dialog drives sbYellow, whose value lands in the yellow field of
        // endLampInfo.
        view.findViewById(R.id.tv_color4).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText localEditText = new EditText(getContext());
                localEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                localEditText.setTextColor(Color.BLACK);
                localBuilder.setTitle(R.string.Warm_White);
                localBuilder.setView(localEditText);
                localBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String val = localEditText.getText().toString().trim();
                        int value = 0;
                        if (val != null && val.length() > 0)
                            value = new BigInteger(val).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
                        if (value > 255)
                            value = 255;
                        else if (value < 0)
                            value = 0;
                        sbYellow.setProgress(value);
                        onStopTrackingTouch(sbYellow);
                        dialog.dismiss();
                    }
                });

                localBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final Dialog dialog = localBuilder.create();
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });

        // The cold white dialog drives sbWhite, whose value is stored in the white field of
        // endLampInfo.
        view.findViewById(R.id.tv_color5).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                final EditText localEditText = new EditText(getContext());
                localEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                localEditText.setTextColor(Color.BLACK);
                localBuilder.setTitle(R.string.Cold_White);
                localBuilder.setView(localEditText);
                localBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String val = localEditText.getText().toString().trim();
                        int value = 0;
                        if (val != null && val.length() > 0)
                            value = new BigInteger(val).min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
                        if (value > 255)
                            value = 255;
                        else if (value < 0)
                            value = 0;
                        sbWhite.setProgress(value);
                        onStopTrackingTouch(sbWhite);
                        dialog.dismiss();
                    }
                });

                localBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final Dialog dialog = localBuilder.create();
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });

        return view;
    }

    /**
     * Returns the result of the day's lightning check for the picked end. A true result makes the
     * dismiss handler reject the time and show the reset prompt. The picked time is passed as
     * minutes since midnight, so 20:15 becomes "1215".
     */
    private boolean isLightningError() {
        // The check runs against the DayModeInfo for the current weekday. When editing, it also
        // passes the event's name and id.
        int indexOfWeek = DayModeManager.getInstance().indexOfWeek(EventsPage.weekDay);
        if (EventsPage.editingExisting) {
            return DayModeManager.getInstance().getDayModes().get(indexOfWeek).checkLightningErrorByEdit(String.valueOf((nextHour * 60 + nextMin)), EventsPage.eventName, EventsPage.eventId);
        } else {
            return DayModeManager.getInstance().getDayModes().get(indexOfWeek).checkLightningError(String.valueOf((nextHour * 60 + nextMin)));
        }
    }

    /**
     * The general-event counterpart of isLightningError, used for every event that is not
     * Lightning.
     */
    private boolean hasError() {
        // Same lookup as isLightningError, but using the general event checks.
        int indexOfWeek = DayModeManager.getInstance().indexOfWeek(EventsPage.weekDay);
        if (EventsPage.editingExisting) {
            return DayModeManager.getInstance().getDayModes().get(indexOfWeek).checkErrorByEdit(String.valueOf((nextHour * 60 + nextMin)), EventsPage.eventName, EventsPage.eventId);
        } else {
            return DayModeManager.getInstance().getDayModes().get(indexOfWeek).checkError(String.valueOf((nextHour * 60 + nextMin)));
        }
    }

    /**
     * Seeds the sliders, rgb, the stop-time label and the flash controls from the event being
     * edited. For a new event, the colour sliders keep the layout's starting positions, because
     * only the editing branch moves them.
     */
    private void applyEventState() {
        // Saved channel values are decimal strings. Each one is parsed once into the slider and
        // once into the bound model.
        if (EventsPage.editingExisting) {
            sbRed.setProgress(Integer.valueOf(endLampInfo.getRed()));
            rgb.setColorRed(Integer.valueOf(endLampInfo.getRed()));
            sbGreen.setProgress(Integer.valueOf(endLampInfo.getGreen()));
            rgb.setColorGreen(Integer.valueOf(endLampInfo.getGreen()));
            sbBlue.setProgress(Integer.valueOf(endLampInfo.getBlue()));
            rgb.setColorBlue(Integer.valueOf(endLampInfo.getBlue()));
            sbYellow.setProgress(Integer.valueOf(endLampInfo.getYellow()));
            rgb.setColorWarmWhite(Integer.valueOf(endLampInfo.getYellow()));
            sbWhite.setProgress(Integer.valueOf(endLampInfo.getWhite()));
            rgb.setColorColdWhite(Integer.valueOf(endLampInfo.getWhite()));
        }
        if (mContext.getString(R.string.Lightning).equals(EventsPage.eventName)) {

            // A missing end time shows the bare stop-time label. Otherwise the stored minutes are
            // formatted by TimeFormatUtil.
            String stopTimeLabel = EventsPage.currentEvent.getEndTime() == null ? mContext.getString(R.string.STOP_TIME) :
                    mContext.getString(R.string.STOP_TIME) + (TimeFormatUtil.toMinutesSeconds(EventsPage.currentEvent.getEndTime()));
            stopTimeText.setText(stopTimeLabel);
            if (EventsPage.editingExisting) {
                // When editing, the flash count is read from the start lamp info and copied into
                // EventsPage.runMode, which the time check uses.
                int runMode = Integer.valueOf(EventsPage.currentEvent.getStartLampInfo().getRunMode());
                EventsPage.runMode = runMode;
                flashesText.setText(getString(R.string.Flashes_num, runMode));
                sbLightning.setProgress(runMode - 1);
            } else {
                // A new lightning event defaults to one flash.
                flashesText.setText(getString(R.string.Flashes_num, 1));
                // Keeps the run mode in endLampInfo consistent with the one-flash label when the
                // flash slider is never touched.
                endLampInfo.setRunMode(String.valueOf(1));
            }
        } else {

            String stopTimeLabel = EventsPage.currentEvent.getEndTime() == null ? mContext.getString(R.string.STOP_TIME) :
                    mContext.getString(R.string.STOP_TIME) + (TimeFormatUtil.toMinutesSeconds(EventsPage.currentEvent.getEndTime()));
            stopTimeText.setText(stopTimeLabel);
        }
        // The preview is computed from the final red, green and blue slider positions set above.
        updatePreviewColor();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is read by every label and list-name comparison in this class and stays null
        // until this runs.
        this.mContext = context;
    }

    /**
     * Loads lamp values into the page after the view exists. It reads flashesText, the sliders and
     * rgb, so it must not run before onCreateView. For Lightning it only restores the flash count
     * from EventsPage.runMode and ignores lampInfoSet.
     */
    public void applyLampInfo(final LampInfoSet lampInfoSet) {
        // Registers the connection observer again with the same device IP that onResume uses.
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), mConnectionObserver);


        if (mContext.getString(R.string.Lightning).equals(EventsPage.eventName)) {
            int runMode = EventsPage.runMode;
            flashesText.setText(getString(R.string.Flashes_num, runMode));
            // Progress is one less than the flash count, as in onResume.
            sbLightning.setProgress(runMode -1);
        } else {
            // When editing an existing event, the sliders already hold the saved end values, so
            // the supplied values are not copied over them. These setProgress calls run with
            // listeners attached, so a changed value also updates endLampInfo through
            // onProgressChanged.
            if (lampInfoSet != null && !EventsPage.editingExisting) {
                sbRed.setProgress(Integer.valueOf(lampInfoSet.getRed()));
                rgb.setColorRed(Integer.valueOf(lampInfoSet.getRed()));
                sbGreen.setProgress(Integer.valueOf(lampInfoSet.getGreen()));
                rgb.setColorGreen(Integer.valueOf(lampInfoSet.getGreen()));
                sbBlue.setProgress(Integer.valueOf(lampInfoSet.getBlue()));
                rgb.setColorBlue(Integer.valueOf(lampInfoSet.getBlue()));
                sbYellow.setProgress(Integer.valueOf(lampInfoSet.getYellow()));
                rgb.setColorWarmWhite(Integer.valueOf(lampInfoSet.getYellow()));
                sbWhite.setProgress(Integer.valueOf(lampInfoSet.getWhite()));
                rgb.setColorColdWhite(Integer.valueOf(lampInfoSet.getWhite()));

                // Each setProgress above repaints the preview through onProgressChanged, so
                // Sunset's black is applied last and replaces that colour.
                if (mContext.getString(R.string.Sunset).equals(EventsPage.eventName)) {
                    layColor.setBackgroundColor(Color.BLACK);
                }
            }

        }
    }

    /**
     * Creates the state that every later callback relies on, before onCreateView runs: the
     * handler, the observer and endLampInfo.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Message 0 resends currentSetting and then reschedules itself every 110 ms; message 1
        // stops the loop.
        commandHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // nuke all callbacks
                    case 1:
                        // Removes every pending message, including a queued message 0, which is
                        // what ends the resend loop.
                        removeCallbacksAndMessages(null);
                        break;
                    // resend the current setting every 110 ms while a slider is dragged
                    case 0:
                        sentCount++;
                        // Sends the field currentSetting, which onProgressChanged rewrites as the
                        // finger moves, so each tick carries the latest position.
                        DeviceCommands.sendLampValues(currentSetting, DayModeManager.getInstance().getInfo());
                        // Clearing pending repeats before re-posting keeps at most one queued
                        // message 0, even if a second start arrives while the loop is already
                        // running.
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, 110);
                        break;
                }
            }
        };
        // Handles Map payloads whose "event" value is "success", "error" or "receive". For
        // "receive", the raw bytes come under the "msg" key.
        mConnectionObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Only Map payloads with an "event" key are handled. Anything else is ignored.
                if (arg instanceof Map == false)
                    return;
                Map info = (Map) arg;
                String event = (String) info.get("event");
                if (event == null)
                    return;
                if (event.equals("success")) {
                    // After a successful connection, a handshake is sent to the device.
                    DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                } else if (event.equals("error")) {
                    int code = (Integer) info.get("code");
                } else if (event.equals("receive")) {
                    byte[] msg = (byte[]) info.get("msg");
                    String content = new String(msg);

                    receivedCount++;

                    // Received bytes are handed to MessageParser, and receivedCount counts
                    // each one.
                    MessageParser.dispatch(msg);
                }
            }
        };

        // A new event starts from an empty LampInfoSet. Editing works on the result of clone()
        // rather than the event's own end info, and starts with timeSet true because an end time
        // already exists.
        endLampInfo = new LampInfoSet();
        if (EventsPage.editingExisting) {
            timeSet = true;
            endLampInfo = (LampInfoSet) EventsPage.currentEvent.getEndLampInfo().clone();
        }


    }

    /**
     * Sends the page's end state to the device once, outside the resend loop. It reads endLampInfo
     * rather than the sliders, so it sends the values the handlers last stored.
     */
    public void sendLampState() {
        LampInfoSet info = null;
        if (mContext.getString(R.string.Sunset).equals(EventsPage.eventName)) {
            // Sunset always sends the fixed all-zero channel string, whatever the sliders hold.
            // The local variable shadows the field.
            String currentSetting = "1-0-0-0-0-0";
            DeviceCommands.sendLampValues(currentSetting, DayModeManager.getInstance().getInfo());
        } else {
            // info is the same object as endLampInfo, so the string reflects the latest values the
            // slider handlers wrote.
            info = endLampInfo;
            // Same field order as the slider handlers: white, yellow, red, green, blue after the
            // leading "1".
            String currentSetting = "1-" + info.getWhite() +
                    "-" + info.getYellow() +
                    "-" + info.getRed() +
                    "-" + info.getGreen() +
                    "-" + info.getBlue();
            DeviceCommands.sendLampValues(currentSetting, DayModeManager.getInstance().getInfo());
        }

    }


    /**
     * Colours the preview from the red, green and blue sliders only. Because the value component
     * is overwritten, sliders at 40-0-0 and 255-0-0 give the same preview.
     */
    void updatePreviewColor() {
        int r, g, b;
        r = sbRed.getProgress();
        g = sbGreen.getProgress();
        b = sbBlue.getProgress();
        float[] colorHSV = new float[3];
        Color.RGBToHSV(r, g, b, colorHSV);
        // The value component is replaced, so the preview follows hue and saturation but not
        // slider brightness.
        colorHSV[2] = 255;
        // All-zero RGB has no hue and would otherwise show nothing useful, so it is shown as
        // black. The warm and cold white sliders never affect the preview.
        layColor.setBackgroundColor(r == 0 && g == 0 && b == 0 ? Color.BLACK : Color.HSVToColor(colorHSV));
    }

    /**
     * This also fires for programmatic setProgress calls, since fromUser is ignored. It only
     * updates the model, endLampInfo and currentSetting; sending is left to the resend loop and to
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


        // Each colour case stores the new level in rgb and endLampInfo and rebuilds currentSetting
        // from the four stored channels plus the new progress. The flash case touches neither
        // currentSetting nor the device.
        LampInfoSet info;
        switch (seekBar.getId()) {
            case R.id.seek_bar_color1:
                rgb.setColorRed(progress);
                endLampInfo.setRed(String.valueOf(progress));
                info = endLampInfo;
                // The setting string order is 1-white-yellow-red-green-blue. For example, white
                // 10, yellow 0, red 255, green 0, blue 128 gives "1-10-0-255-0-128".
                currentSetting = "1-" + info.getWhite() +
                        "-" + info.getYellow() +
                        "-" + progress +
                        "-" + info.getGreen() +
                        "-" + info.getBlue();
                break;
            case R.id.seek_bar_color2:
                rgb.setColorGreen(progress);
                endLampInfo.setGreen(String.valueOf(progress));
                info = endLampInfo;
                currentSetting = "1-" + info.getWhite() +
                        "-" + info.getYellow() +
                        "-" + info.getRed() +
                        "-" + progress +
                        "-" + info.getBlue();
                break;
            case R.id.seek_bar_color3:
                rgb.setColorBlue(progress);
                endLampInfo.setBlue(String.valueOf(progress));
                info = endLampInfo;
                currentSetting = "1-" + info.getWhite() +
                        "-" + info.getYellow() +
                        "-" + info.getRed() +
                        "-" + info.getGreen() +
                        "-" + progress;
                break;
            case R.id.seek_bar_color4:
                rgb.setColorWarmWhite(progress);
                endLampInfo.setYellow(String.valueOf(progress));
                info = endLampInfo;
                currentSetting = "1-" + info.getWhite() +
                        "-" + progress +
                        "-" + info.getRed() +
                        "-" + info.getGreen() +
                        "-" + info.getBlue();
                break;
            case R.id.seek_bar_color5:
                rgb.setColorColdWhite(progress);
                endLampInfo.setWhite(String.valueOf(progress));
                info = endLampInfo;
                currentSetting = "1-" + progress +
                        "-" + info.getYellow() +
                        "-" + info.getRed() +
                        "-" + info.getGreen() +
                        "-" + info.getBlue();
                break;
            case R.id.seek_bar_lightning:
                // Displayed and stored flash counts are progress + 1, so progress 0 means one
                // flash.
                flashesText.setText(getString(R.string.Flashes_num, progress + 1));
                // EventsPage.runMode is shared with the time check, so moving this slider changes
                // the minimum gap that the end time needs.
                EventsPage.runMode = progress + 1;
                endLampInfo.setRunMode(String.valueOf(progress + 1));
                break;
        }
        // This also runs for the flash slider, which then repaints with unchanged colour values.
        updatePreviewColor();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The lightning slider never starts the resend loop; only the colour sliders stream to the
        // device while dragged.
        if (seekBar.getId() != R.id.seek_bar_lightning) {
            // Message 0 is handled at once: it sends currentSetting and schedules the next resend
            // 110 ms later.
            commandHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Message 1 is queued first to stop the 110 ms resend loop. The released value is then
        // sent once directly, so the device ends on the final position.
        commandHandler.sendEmptyMessage(1);
        // The position is read from the slider itself, so the typed-value dialogs can call this
        // method after setProgress.
        int progress = seekBar.getProgress();
        LampInfoSet info;
        switch (seekBar.getId()) {
            case R.id.seek_bar_color1:
                rgb.setColorRed(progress);
                endLampInfo.setRed(String.valueOf(progress));

                info = endLampInfo;
                // This local variable shadows the currentSetting field, so the field keeps the
                // last value built by onProgressChanged.
                String currentSetting = "1-" + info.getWhite() +
                        "-" + info.getYellow() +
                        "-" + progress +
                        "-" + info.getGreen() +
                        "-" + info.getBlue();
                DeviceCommands.sendLampValues(currentSetting, DayModeManager.getInstance().getInfo());
                break;
            case R.id.seek_bar_color2:
                rgb.setColorGreen(progress);
                endLampInfo.setGreen(String.valueOf(progress));
                info = endLampInfo;
                // This assigns the local declared in the first case, since a switch body is one
                // scope, so the currentSetting field stays unchanged here too.
                currentSetting = "1-" + info.getWhite() +
                        "-" + info.getYellow() +
                        "-" + info.getRed() +
                        "-" + progress +
                        "-" + info.getBlue();
                DeviceCommands.sendLampValues(currentSetting, DayModeManager.getInstance().getInfo());
                break;
            case R.id.seek_bar_color3:
                rgb.setColorBlue(progress);
                endLampInfo.setBlue(String.valueOf(progress));
                info = endLampInfo;
                currentSetting = "1-" + info.getWhite() +
                        "-" + info.getYellow() +
                        "-" + info.getRed() +
                        "-" + info.getGreen() +
                        "-" + progress;
                DeviceCommands.sendLampValues(currentSetting, DayModeManager.getInstance().getInfo());
                break;
            case R.id.seek_bar_color4:
                rgb.setColorWarmWhite(progress);
                endLampInfo.setYellow(String.valueOf(progress));
                info = endLampInfo;
                currentSetting = "1-" + info.getWhite() +
                        "-" + progress +
                        "-" + info.getRed() +
                        "-" + info.getGreen() +
                        "-" + info.getBlue();
                DeviceCommands.sendLampValues(currentSetting, DayModeManager.getInstance().getInfo());
                break;
            case R.id.seek_bar_color5:
                rgb.setColorColdWhite(progress);
                endLampInfo.setWhite(String.valueOf(progress));
                info = endLampInfo;
                currentSetting = "1-" + progress +
                        "-" + info.getYellow() +
                        "-" + info.getRed() +
                        "-" + info.getGreen() +
                        "-" + info.getBlue();
                DeviceCommands.sendLampValues(currentSetting, DayModeManager.getInstance().getInfo());
                break;
            // Releasing the flash slider repeats the onProgressChanged updates but sends nothing,
            // because onStartTrackingTouch skipped this slider.
            case R.id.seek_bar_lightning:
                flashesText.setText(getString(R.string.Flashes_num, progress + 1));
                EventsPage.runMode = progress + 1;
                endLampInfo.setRunMode(String.valueOf(progress + 1));
                break;
        }
        updatePreviewColor();
    }
}
