/*
 * Runs the settings screen for the lamp controller that DayModeManager currently holds, and takes
 * its IP, MAC, type, version and acclimatize state from that info object. onCreate decodes the
 * command strings and wires the rows. onResume registers an observer for the device IP and sends a
 * query, and onPause removes that observer, so replies reach this screen only while it is in
 * front. Power replies set selectedPower, which the power dialog prefers over the index saved for
 * the MAC. The power dialog, the length dialog and onCheckedChanged share the dialog views,
 * useMillimeters, powerError and LampSpecTable's static codes, so the length dialog is only
 * reached through the power dialog's views.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.device.LampSpecTable;
import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.tcp.TcpClient;
import cn.calvito.socketmodule.tcp.TcpClientRegistry;
import cn.calvito.socketmodule.udp.WifiScanner;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;
import de.ralteto.rgbled.newmodule.MessageParser;
import de.ralteto.rgbled.newmodule.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own radio-group listener, so both groups in the length dialog report to
 * onCheckedChanged.
 */
public class Settings  extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private Toolbar settingsToolbar;
    private RelativeLayout networkLayout, addDeviceLayout,lightningLayout;
    private CheckBox acclimatizeCheckBox, colorCheckBox;
    private TextView versionView, powerValueView, powerLengthView, powerTipView;
    private RadioGroup colorGroup, powerLengthGroup1, powerLengthGroup2;
    private RadioButton colorOption, monochromeOption, powerButton11,powerButton12,powerButton13,powerButton14,powerButton21,powerButton22,powerButton23;
    /**
     * Created in onCreate, then attached only between onResume and onPause, keyed by the device IP
     * read at each of those calls.
     */
    private Observer deviceObserver;
    /**
     * The "first_time_device" preferences; the colour dialog stores the chosen mode there under
     * "colorModeSelection".
     */
    private SharedPreferences firstTimePrefs;
    /**
     * Chooses which half of the selection the length dialog edits: true for lengths, false for
     * wattages. It is set before every showPowerLengthDialog call and read again when a radio
     * button is picked.
     */
    private boolean useMillimeters;
    /**
     * Set only around clearCheck calls in onCheckedChanged, so the listener ignores the change it
     * causes itself.
     */
    private boolean suppressCheckEvents;
    /**
     * True while the power dialog shows its red error state; any new radio pick clears it.
     */
    private boolean powerError;
    /**
     * Kept so that onCheckedChanged, which runs inside the length dialog, can relabel this
     * dialog's buttons.
     */
    private AlertDialog powerDialog;
    /**
     * Power index last reported by the controller; -1 means no parseable power reply has arrived
     * since onCreate.
     */
    private int selectedPower = -1;
    /**
     * When true, the colour listener swallows exactly one click and resets the flag.
     */
    private boolean skipNextClick = false;


    /**
     * Toggles colorOption by hand. A checked option is unchecked; otherwise the whole group is
     * cleared and the option checked. The listener is detached while the state changes and
     * reattached at the end.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (skipNextClick) {
                skipNextClick = false;
                return;
            }
            if (colorOption.isChecked()) {
                colorOption.setOnClickListener(null);
                colorOption.setChecked(false);
            } else {
                colorOption.setOnClickListener(null);
                colorGroup.clearCheck();
                colorOption.setChecked(true);
            }
            colorOption.setOnClickListener(colorClickListener);
        }
    };
    /**
     * These hold their encoded form until onCreate replaces each one with its TcpClient.decrypt
     * result, so none may be used before onCreate.
     */
    private String queryCommand = "TClbSFpWU0da";
    private String powerPrefix = "TClbSFpWUg==";
    private String messagePrefix = "TClbSFpWUQ==";
    private String powerCommandPrefix = "TClbSFpWU0dbVw==";

    // Returns -1 when the reply needs no further dispatching
    private int handleSettingReply(String message) {
        int handled = -1;
        // For a power reply, the prefix plus a dash is stripped and the rest is parsed. For
        // example, "<prefix>-3" leaves "3", selectedPower becomes 3, and handled stays -1, so the
        // caller dispatches nothing.
        if (message.contains(powerPrefix)) {
            try {
                message = message.replaceAll(powerPrefix + "-", "");
                selectedPower = Integer.valueOf(message);
            } catch (Exception e) {
                e.printStackTrace();
                handled=1;
            }
        } else if (message.contains(messagePrefix)) {
            message = message.replaceAll(messagePrefix + "-", "");
            final String shown = message;
            // Posted to the UI thread: replies arrive on the socket's thread, which has no Looper.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(shown);
                }
            });
            handled = 1;
        } else {
            handled = 1;
        }
        return handled;
    }

    /**
     * Looks up the socket client by the current device IP; no client counts as disconnected,
     * otherwise its connected flag decides.
     */
    private boolean isDeviceConnected() {
        if (TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()) == null) {
            return false;
        }
        return TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()).connected;
    }

    private void showPowerDialog() {
        // A second tap while the dialog is up does nothing, so the fields keep pointing at the
        // views of the one dialog on screen.
        if (powerDialog != null && powerDialog.isShowing()) {
            return;
        }
        LampSpecTable.reset();
        View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_power_selection_by_user, null);
        powerValueView = (TextView) view.findViewById(R.id.power_value);
        powerLengthView = (TextView) view.findViewById(R.id.power_length);
        powerValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useMillimeters = false;
                showPowerLengthDialog();
            }
        });
        powerLengthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useMillimeters = true;
                showPowerLengthDialog();
            }
        });
        colorCheckBox = (CheckBox) view.findViewById(R.id.radioButtonColor);
        // Type "8", which showColorDialog treats as the colour option, pre-ticks the colour box;
        // any other type keeps the box as inflated.
        if ("8".equals(DayModeManager.getInstance().getInfo().getDeviceType())) {
            colorCheckBox.setChecked(true);
        }
        powerTipView = (TextView) view.findViewById(R.id.power_tip);
        // Saved indices are keyed by device MAC in "mac_power"; -1 means nothing was saved for
        // this controller.
        SharedPreferences share = getSharedPreferences("mac_power", MODE_PRIVATE);
        int power = share.getInt(DayModeManager.getInstance().getInfo().getMac(), -1);
        // The controller's reply comes first; until one arrives, the index saved for it is shown.
        if (selectedPower > -1 || power > -1) {
            // selectSpec turns the index into labels, with [0] shown as power and [1] as length;
            // on null the inflated texts stay.
            String[] specs = LampSpecTable.selectSpec(selectedPower > -1 ? selectedPower : power);
            if (specs != null) {
                powerValueView.setText(specs[0]);
                powerLengthView.setText(specs[1]);
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(view);
        builder.setTitle(getString(R.string.change_system_type));
        // The button is created with a null listener and given its own click handler after show(),
        // so a tap no longer closes the dialog by itself; the handler dismisses it only on
        // success.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
            }
        });
        powerDialog = builder.create();
        powerDialog.show();
        powerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A length label still equal to power_select_change means no length was picked, so
                // control skips to the end and opens the length dialog in millimetre mode.
                if (!powerLengthView.getText().equals(getString(R.string.power_select_change))) {
                    int selectedIndex = LampSpecTable.getSelectedIndex();
                    // No valid combination was picked. The first tap shows the red state and turns
                    // Ok into Continue; with powerError already set, the next tap falls through
                    // and reopens the length dialog.
                    if (selectedIndex == -1 && !powerError) {
                        powerError = true;
                        powerTipView.setText(R.string.power_select_power_error);
                        powerValueView.setTextColor(Color.RED);
                        powerLengthView.setTextColor(Color.RED);
                        powerValueView.setBackgroundResource(R.drawable.button_theme_bg_red);
                        powerLengthView.setBackgroundResource(R.drawable.button_theme_bg_red);
                        powerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("");
                        powerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.power_select_continue);
                        return;
                    }
                    if (!powerError) {
                        // A hidden tip means the user has already confirmed, so the commands go
                        // out. A visible tip means this tap is the confirmation, which hides it
                        // and restores the buttons for the next tap.
                        if (powerTipView.getVisibility() == View.GONE) {
                            int result = -1;
                            // The picked index is appended to the decoded prefix; a result of 0 is
                            // treated as success and anything else as failure.
                            result = DeviceCommands.sendCommand(powerCommandPrefix + selectedIndex, DayModeManager.getInstance().getInfo());
                            if (result != 0) {
                                Toast.makeText(getBaseContext(), getString(R.string.Setting_failed_Please_connect), Toast.LENGTH_LONG).show();
                            } else {
                                // The index is stored for the MAC only after a successful send, so
                                // it seeds this dialog next time.
                                share.edit().putInt(DayModeManager.getInstance().getInfo().getMac(), selectedIndex).apply();
                            }
                            // The type change follows the power command, 150 ms later on this
                            // thread. Type "8" with the box cleared sends "1", and type "1" with
                            // the box ticked sends "8"; every other case sends nothing.
                            if ("8".equals(DayModeManager.getInstance().getInfo().getDeviceType())) {
                                if (!colorCheckBox.isChecked()) {
                                    SystemClock.sleep(150);
                                    result = DeviceCommands.sendDeviceType("1", DayModeManager.getInstance().getInfo());//switch to Monochrome
                                    if (result != 0) {
                                        Toast.makeText(getBaseContext(), getString(R.string.Setting_failed_Please_connect), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else if ("1".equals(DayModeManager.getInstance().getInfo().getDeviceType())) {
                                if (colorCheckBox.isChecked()) {
                                    SystemClock.sleep(150);
                                    result = DeviceCommands.sendDeviceType("8", DayModeManager.getInstance().getInfo());//switch to colorful
                                    if (result != 0) {
                                        Toast.makeText(getBaseContext(), getString(R.string.Setting_failed_Please_connect), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            // result holds the last command sent. For example, power returning 0
                            // with no type change closes the dialog, while power returning 0 but a
                            // type change returning non-zero keeps it open.
                            if (result == 0) {
                                powerDialog.dismiss();
                            }
                        } else {
                            powerTipView.setVisibility(View.GONE);
                            powerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.cancel);
                            powerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.Ok);
                        }
                        return;
                    }
                }
                // Reached when no length was picked yet, or on the Continue tap after an error;
                // both cases restart the length step in millimetres.
                useMillimeters = true;
                showPowerLengthDialog();
            }
        });
    }

    private void showColorDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_color_selection, null);

        // The fields are reassigned on every call, so they point at the views of the most recent
        // colour dialog.
        colorGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        colorOption = (RadioButton) view.findViewById(R.id.radioButtonColor);
        monochromeOption = (RadioButton) view.findViewById(R.id.radioButtonMonochrome);
        final AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this, R.style.DialogTheme);
        // Type "8" pre-selects colour and "1" monochrome; any other type leaves both buttons
        // unchecked.
        if ("8".equals(DayModeManager.getInstance().getInfo().getDeviceType())) {
            colorOption.setChecked(true);
        } else if ("1".equals(DayModeManager.getInstance().getInfo().getDeviceType())) {
            monochromeOption.setChecked(true);
        }
        builder.setView(view);
        builder.setTitle(getString(R.string.change_system_type));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int result = -1;
                // With neither button checked, the id matches no case, so nothing is sent or
                // saved.
                switch (colorGroup.getCheckedRadioButtonId()) {
                    case R.id.radioButtonColor:
                        String cmd = "8";
                        // The preference is written before sending, so it records the choice even
                        // when sendDeviceType fails.
                        firstTimePrefs.edit().putBoolean("colorModeSelection", true).apply();
                        result = DeviceCommands.sendDeviceType(cmd, DayModeManager.getInstance().getInfo());
                        if (result != 0) {
                            ToastUtils.showToast(Settings.this.getString(R.string.Setting_failed_Please_connect));
                        }
                        break;
                    case R.id.radioButtonMonochrome:
                        cmd = "1";
                        firstTimePrefs.edit().putBoolean("colorModeSelection", false).apply();
                        result = DeviceCommands.sendDeviceType(cmd, DayModeManager.getInstance().getInfo());
                        if (result != 0) {
                            ToastUtils.showToast(Settings.this.getString(R.string.Setting_failed_Please_connect));
                        }
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows seven radio buttons split over two groups, used for either wattage or length depending
     * on useMillimeters, and reassigns the shared group and button fields to the new dialog's
     * views.
     */
    private void showPowerLengthDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_power_list_length, null);
        TextView dialogTextView = (TextView) view.findViewById(R.id.content);
        dialogTextView.setText((useMillimeters) ? R.string.power_select_mm : R.string.power_select_power);
        powerLengthGroup1 = (RadioGroup) view.findViewById(R.id.rg1);
        powerLengthGroup2 = (RadioGroup) view.findViewById(R.id.rg2);
        powerLengthGroup1.setOnCheckedChangeListener(this);
        powerLengthGroup2.setOnCheckedChangeListener(this);
        powerButton11 = (RadioButton) view.findViewById(R.id.r1_1);
        powerButton12 = (RadioButton) view.findViewById(R.id.r1_2);
        powerButton13 = (RadioButton) view.findViewById(R.id.r1_3);
        powerButton14 = (RadioButton) view.findViewById(R.id.r1_4);
        powerButton21 = (RadioButton) view.findViewById(R.id.r2_1);
        powerButton22 = (RadioButton) view.findViewById(R.id.r2_2);
        powerButton23 = (RadioButton) view.findViewById(R.id.r2_3);
        // These texts only label the choices; the labels shown in the power dialog come from
        // LampSpecTable's arrays by index in onCheckedChanged.
        if (useMillimeters) {
            powerButton11.setText("849mm");
            powerButton12.setText("1449mm");
            powerButton13.setText("438mm");
            powerButton14.setText("742mm");
            powerButton21.setText("1149mm");
            powerButton22.setText("549mm");
            powerButton23.setText("1047mm");
        } else {
            powerButton11.setText("59W");
            powerButton12.setText("22W");
            powerButton13.setText("68W");
            powerButton14.setText("37W");
            powerButton21.setText("44W");
            powerButton22.setText("57W");
            powerButton23.setText("24W");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this, R.style.DialogTheme);
        builder.setView(view);
        builder.setTitle(getString(R.string.change_system_type));
        // As in the power dialog, the positive button gets its handler after show(), which
        // replaces the builder's automatic close.
        builder.setPositiveButton(R.string.power_select_continue, null);
        // Only the wattage step gets a Back button; the millimetre step is the second and last
        // step.
        if (!useMillimeters) {
            builder.setNegativeButton(R.string.power_select_back, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    builder.create().dismiss();
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        // In wattage mode, Continue switches to millimetres and opens a new dialog before closing
        // this one. In millimetre mode it only closes, because onCheckedChanged has already
        // applied the picks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!useMillimeters) {
                    useMillimeters = true;
                    showPowerLengthDialog();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Applies each pick at once to the open power dialog and to LampSpecTable. It reads
     * powerTipView and powerDialog, which only showPowerDialog sets.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (suppressCheckEvents) return;

        powerError = false;
        // The confirmation tip appears for any length pick, or for a wattage pick once a length
        // code is set. For example, picking a wattage first, while lengthCode is -1, shows no tip.
        if (useMillimeters || LampSpecTable.lengthCode != -1) {
            powerTipView.setVisibility(View.VISIBLE);
            powerTipView.setText(R.string.power_select_power_tip);
        }

        powerValueView.setTextColor(Color.BLACK);
        powerLengthView.setTextColor(Color.BLACK);
        powerValueView.setBackgroundResource(R.drawable.button_theme_bg);
        powerLengthView.setBackgroundResource(R.drawable.button_theme_bg);
        // Any pick clears the error look and relabels the buttons, so the next Ok tap in the power
        // dialog sees powerError false.
        powerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.cancel);
        powerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.power_select_Understood);

        // The two groups act as one; clearing the other must not re-enter this handler
        if (group.getId() == R.id.rg1) {
            suppressCheckEvents = true;
            powerLengthGroup2.clearCheck();
            suppressCheckEvents = false;
        }else if (group.getId() == R.id.rg2) {
            suppressCheckEvents = true;
            powerLengthGroup1.clearCheck();
            suppressCheckEvents = false;
        }

        // The seven ids map in order r1_1..r1_4 then r2_1..r2_3 to index 0..6. For example, r2_2
        // in millimetre mode shows lengthLabels[5] and sets lengthCode to 5. The -1 id from a
        // cleared group matches none of them.
        if (checkedId == R.id.r1_1) {
            powerButton11.setChecked(true);
            if (useMillimeters) {
                powerLengthView.setText(LampSpecTable.lengthLabels[0]);
                LampSpecTable.lengthCode = 0;
            } else {
                powerValueView.setText(LampSpecTable.wattageLabels[0]);
                LampSpecTable.wattageCode = 0;
            }
        } else if (checkedId == R.id.r1_2) {
            powerButton12.setChecked(true);
            if (useMillimeters) {
                powerLengthView.setText(LampSpecTable.lengthLabels[1]);
                LampSpecTable.lengthCode = 1;
            } else {
                powerValueView.setText(LampSpecTable.wattageLabels[1]);
                LampSpecTable.wattageCode = 1;
            }
        } else if (checkedId == R.id.r1_3) {
            powerButton13.setChecked(true);
            if (useMillimeters) {
                powerLengthView.setText(LampSpecTable.lengthLabels[2]);
                LampSpecTable.lengthCode = 2;
            } else {
                powerValueView.setText(LampSpecTable.wattageLabels[2]);
                LampSpecTable.wattageCode = 2;
            }
        } else if (checkedId == R.id.r1_4) {
            powerButton14.setChecked(true);
            if (useMillimeters) {
                powerLengthView.setText(LampSpecTable.lengthLabels[3]);
                LampSpecTable.lengthCode = 3;
            } else {
                powerValueView.setText(LampSpecTable.wattageLabels[3]);
                LampSpecTable.wattageCode = 3;
            }
        } else if (checkedId == R.id.r2_1) {
            powerButton21.setChecked(true);
            if (useMillimeters) {
                powerLengthView.setText(LampSpecTable.lengthLabels[4]);
                LampSpecTable.lengthCode = 4;
            } else {
                powerValueView.setText(LampSpecTable.wattageLabels[4]);
                LampSpecTable.wattageCode = 4;
            }
        } else if (checkedId == R.id.r2_2) {
            powerButton22.setChecked(true);
            if (useMillimeters) {
                powerLengthView.setText(LampSpecTable.lengthLabels[5]);
                LampSpecTable.lengthCode = 5;
            } else {
                powerValueView.setText(LampSpecTable.wattageLabels[5]);
                LampSpecTable.wattageCode = 5;
            }
        } else if (checkedId == R.id.r2_3) {
            powerButton23.setChecked(true);
            if (useMillimeters) {
                powerLengthView.setText(LampSpecTable.lengthLabels[6]);
                LampSpecTable.lengthCode = 6;
            } else {
                powerValueView.setText(LampSpecTable.wattageLabels[6]);
                LampSpecTable.wattageCode = 6;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The four strings are decoded here, before onResume sends queryCommand and before any
        // reply is matched against the prefixes.
        queryCommand = TcpClient.decrypt(queryCommand);
        powerPrefix = TcpClient.decrypt(powerPrefix);
        messagePrefix = TcpClient.decrypt(messagePrefix);
        powerCommandPrefix = TcpClient.decrypt(powerCommandPrefix);
        // Forgets any power index from an earlier instance, so the dialog falls back to the saved
        // index until a reply arrives.
        selectedPower = -1;
        deviceObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Events come as maps with an "event" key; any other argument is ignored.
                if (!(arg instanceof Map)) {
                    return;
                }
                Map map = (Map) arg;
                String event = (String) map.get("event");
                if ("error".equals(event)) {
                    APP.instance2.onMessage("setting error " + map.get("msg"));
                    // Only codes 6 and 8 show a toast; every other error is only logged through
                    // APP.instance2.
                    int code = (int) map.get("code");
                    if (6 == code || 8 == code) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(Settings.this.getString(R.string.Setting_failed_Please_connect));
                            }
                        });
                    }
                } else if ("receive".equals(event)) {
                    byte[] bt = (byte[]) map.get("msg");
                    // The bytes are decoded with the platform default charset for prefix matching,
                    // while MessageParser receives the raw bytes unchanged.
                    String message = new String(bt);
                    int result = handleSettingReply(message);
                    if (result == -1) {
                        return;
                    } else {
                        MessageParser.dispatch(bt);
                    }
                } else if ("success".equals(event)) {
                    APP.instance2.onMessage("setting connect ");
                } else if ("end".equals(event)) {
                    APP.instance2.onMessage("setting end ");
                }
            }
        };
        firstTimePrefs = getSharedPreferences("first_time_device", MODE_PRIVATE);
        lightningLayout = (RelativeLayout) findViewById(R.id.rl_lightning);
        acclimatizeCheckBox = (CheckBox) findViewById(R.id.acclimatizeCheckbox);
        networkLayout = (RelativeLayout) findViewById(R.id.rl_network_settings);
        addDeviceLayout = (RelativeLayout) findViewById(R.id.rl_add_jbl_device);
        versionView = (TextView) findViewById(R.id.appVersion);
        // The label appends a fixed timestamp, formatted with the device's default locale and time
        // zone, to the version string.
        Date releaseDate = new Date(1618368600568L);
        String buildDate = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(releaseDate);
        versionView.setText(getString(R.string.Version) + buildDate);
        settingsToolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(settingsToolbar);
        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setTitle(R.string.settings_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Chooses the power dialog or the colour dialog by the firmware version of the current
        // device.
        lightningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String version = DayModeManager.getInstance().getInfo().getVersion();
                int pointIndex;
                // The last two characters, or the one after the point, are read as the firmware
                // number. "1.44" gives 44 and opens the power dialog, and "1.43" gives 43 and "1.5"
                // gives 5, which open the colour dialog. Versions of two characters or fewer
                // always open the colour dialog.
                if (version != null && version.length() > 2 && (pointIndex = Math.max(version.length() - 2, version.lastIndexOf('.') + 1)) >= 0) {
                    int versionCode = Integer.valueOf(version.substring(pointIndex));
                    if (versionCode >= 44) {
                        showPowerDialog();
                    } else {
                        showColorDialog();
                    }
                } else {
                    showColorDialog();
                }
            }
        });

        // The box starts from the stored acclimatize state, not from any earlier click.
        if (DayModeManager.getInstance().getInfo().getAcclimatizesPower()) {
            acclimatizeCheckBox.setChecked(true);
        } else {
            acclimatizeCheckBox.setChecked(false);
        }

        // The click has already toggled the box. Every path below either keeps that toggle, which
        // happens only after a successful send, or resets the box to the stored state.
        acclimatizeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When disconnected, nothing is sent and the box is put back to the stored state.
                if (!isDeviceConnected()) {
                    ToastUtils.showToast(getString(R.string.connect_first));
                    if (DayModeManager.getInstance().getInfo().getAcclimatizesPower()) {
                        acclimatizeCheckBox.setChecked(true);
                    } else {
                        acclimatizeCheckBox.setChecked(false);
                    }
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this, R.style.DialogTheme);
                builder.setTitle(R.string.Acclimatizes_dialog_title);
                // The message describes the opposite of the stored state: the "off" text when
                // acclimatize is on.
                builder.setMessage((DayModeManager.getInstance().getInfo().getAcclimatizesPower())?R.string.Acclimatizes_off:R.string.Acclimatizes_on);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        int result = -1;
                        // Sends "0" when the stored state is on and "1" when it is off, so each
                        // Yes asks for a flip.
                        if (DayModeManager.getInstance().getInfo().getAcclimatizesPower()) {
                            result = DeviceCommands.sendAcclimatize("0", DayModeManager.getInstance().getInfo());
                        } else {
                            result = DeviceCommands.sendAcclimatize("1", DayModeManager.getInstance().getInfo());
                        }

                        if (result != 0) {
                            ToastUtils.showToast(getString(R.string.Setting_failed_Please_connect));
                            // The controller was not changed, so the box shows its state again.
                            acclimatizeCheckBox.setChecked(DayModeManager.getInstance().getInfo().getAcclimatizesPower());
                        }
                    }
                });
                // Cancel reverts the toggle the click already applied. setCancelable(false) below
                // makes the dialog non-cancelable, so Yes and Cancel are the only exits.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (DayModeManager.getInstance().getInfo().getAcclimatizesPower()) {
                            acclimatizeCheckBox.setChecked(true);
                        } else {
                            acclimatizeCheckBox.setChecked(false);
                        }
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        });

        // Consumes long presses on this row without doing anything.
        networkLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        // Opens PowerAct without a connection check, unlike the three rows below.
        findViewById(R.id.power_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Settings.this.startActivity(new Intent(Settings.this.getBaseContext(), PowerAct.class));
            }
        });
        findViewById(R.id.my_controller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDeviceConnected()) {
                    startActivity(new Intent(Settings.this, RenamePasswordActivity.class));
                } else {
                    ToastUtils.showToast(getString(R.string.connect_first));
                }
            }
        });
        addDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDeviceConnected()) {
                    startActivity(new Intent(Settings.this, WifiList.class));
                } else {
                    ToastUtils.showToast(getString(R.string.connect_first));
                }
            }
        });
        findViewById(R.id.my_network).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDeviceConnected()) {
                    Intent intent = new Intent(Settings.this, WifiList.class);
                    // This flag is the only difference from the add-device row, which opens the
                    // same WifiList without it.
                    intent.putExtra("existingNetwork", true);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(getString(R.string.connect_first));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //respond to menu item selection
        switch (id) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the observer added in onResume, looked up by the device IP current at this
        // call.
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), deviceObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is attached before the query is sent, so the reply has a listener when it
        // arrives; a non-zero send result only shows a toast.
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), deviceObserver);
        WifiScanner.startScan();
        int result = DeviceCommands.sendCommand(queryCommand, DayModeManager.getInstance().getInfo());
        if (result != 0) {
            ToastUtils.showToast(getString(R.string.Setting_failed_Please_connect));
        }
    }

    @Override
    protected void onStop() {
        // Only delegates to the superclass; the observer is already removed in onPause.
        super.onStop();
    }

}
