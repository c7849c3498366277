/*
 * Lets the user rename the connected LED controller's Wi-Fi network and change its password,
 * channel, encryption and hidden flag, then follows the device back onto the renamed network. The
 * OK button checks the form and sends one dash-joined payload through DeviceCommands. A socket
 * Observer, registered with SocketFacade under the device IP, waits for a reply that contains the
 * rename acknowledgement. On that reply the activity moves the saved_device and save_wifi
 * preference entries from the old name to the new one. It then either reconnects in place or drops
 * the socket and rejoins the renamed network. The fields ssid, password and renamePending carry
 * state from the click to these later callbacks.
 */
package de.ralteto.rgbled.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.device.DeviceDialogs;
import app.device.NetworkUtils;
import app.device.PasswordStrength;
import app.device.WifiHelper;

import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.tcp.TcpClientRegistry;
import cn.calvito.socketmodule.udp.WifiScanner;

import com.google.android.material.textfield.TextInputLayout;
import com.syvara.wificonnhelperlib.utils.ConnectionCallback;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.ActivityTracker;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;
import de.ralteto.rgbled.newmodule.EncodedStrings;
import de.ralteto.rgbled.newmodule.MessageParser;
import de.ralteto.rgbled.newmodule.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RenamePasswordActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Read only in onCreate, where a non-empty SSID on the phone's current Wi-Fi decides whether
     * the socket observer is registered at creation.
     */
    private WifiInfo wifiInfo;
    /**
     * Waiting dialog shown while polling for the renamed network; it is dismissed by either
     * connection callback, by its cancel button, or in onDestroy.
     */
    private AlertDialog connectDialog;
    /**
     * Main-thread handler that drives the two-second scan poll in showWifiConnectDialog; its queue
     * is cleared on a match, on cancel and in onDestroy.
     */
    private Handler statusHandler;

    /**
     * Receives socket events for the device IP; it is added in onResume (and in onCreate when
     * Wi-Fi is up), removed in onPause, and nulled in onDestroy.
     */
    private Observer connectObserver;
    private TextView deviceNameText;
    private TextView deviceIpMacText;

    /**
     * Captured at the OK click so that the acknowledgement handler and the Wi-Fi rejoin use the
     * values that were submitted, not whatever the fields hold later.
     */
    private String ssid;
    /**
     * Channel number 1 to 13, taken as the channel spinner position plus one.
     */
    private int frequency;
    /**
     * Encryption code sent to the device: the spinner position plus two (2, 3 or 4), or forced to
     * 4 when the encryption row is hidden.
     */
    private int encryption;
    private String password;

    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    private Spinner channelSpinner;
    private Spinner encryptionSpinner;
    private TextView passwordLevelText;
    private CheckBox hiddenCheckBox;

    private EditText ssidInput;
    private View okButton;
    /**
     * Looked up in onCreate before initViews runs; the OK handler reads its visibility to choose
     * the encryption code.
     */
    private View encryptionRow;
    /**
     * Set after the phone joins the renamed network, so that the next "success" socket event shows
     * the confirmation toast once and then clears the flag.
     */
    private boolean renamePending;

    /**
     * Fills the strength label for a password. Below 8 characters it always shows the easy text in
     * red, without calling PasswordStrength. From 8 characters on, it maps the returned level to
     * red or orange, and any other level falls through to strong in green.
     */
    private void updatePasswordLevel(String newPassword, TextView levelText) {
        if (newPassword.length() >= 8) {
            String passLevel = PasswordStrength.getLevel(newPassword);
            if ("EASY".equals(passLevel)) {
                levelText.setTextColor(getResources().getColor(R.color.red));
                levelText.setText(getString(R.string.Password_level) + getString(R.string.EASY));
            } else if ("MIDIUM".equals(passLevel)) {
                levelText.setTextColor(getResources().getColor(R.color.orange));
                levelText.setText(getString(R.string.Password_level) + getString(R.string.MEDIUM));
            } else {
                levelText.setText(getString(R.string.Password_level) + getString(R.string.STRONG));
                levelText.setTextColor(getResources().getColor(R.color.green));
            }
        } else {
            levelText.setText(R.string.Password_level_EASY);
            levelText.setTextColor(getResources().getColor(R.color.red));
        }
    }


    /**
     * True only when TcpClientRegistry holds a client keyed by the device's IP and that client's
     * connected flag is set. A missing entry gives false.
     */
    private boolean isDeviceConnected() {
        return TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()) == null ? false : TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()).connected;
    }

    /**
     * Binds the form, prefills it from the device info and the saved password, sets up both
     * spinners and the '-' filters, and installs the OK handler that sends the new settings.
     */
    private void initViews() {
        deviceNameText = findViewById(R.id.device_name);
        deviceIpMacText = findViewById(R.id.device_ip_mac_address);
        ssidInput = findViewById(R.id.et_ssid);
        passwordInput = findViewById(R.id.et_pwd);
        confirmPasswordInput = findViewById(R.id.et_pwd2);
        passwordLayout = findViewById(R.id.et_pwdLayout);
        confirmPasswordLayout = findViewById(R.id.et_pwdLayout2);
        channelSpinner = findViewById(R.id.spinner_channel_frequency);
        encryptionSpinner = findViewById(R.id.spinner_encryption);
        passwordLevelText = findViewById(R.id.level);
        hiddenCheckBox = findViewById(R.id.cb_hidden);

        // The hidden checkbox starts from the device's current hidden state, so an untouched box
        // resends the same flag.
        boolean hidden = DayModeManager.getInstance().getInfo().isHidden();
        hiddenCheckBox.setChecked(hidden);
        okButton = findViewById(R.id.ok);
        // SSID 输入：禁止输入 '-'
        ssidInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = ssidInput.getText().toString().trim();
                // The dash is stripped because the OK handler joins the name, password, channel,
                // encryption and hidden flag with '-' into one payload, so a dash inside a value
                // would shift the fields.
                if (input.contains("-")) {
                    ToastUtils.showToast(getString(R.string.name_cannot_ttt_char));
                    String cleaned = input.replaceAll("-", "");
                    // setText fires afterTextChanged again, but the cleaned text has no dash, so
                    // the second pass does nothing. The cursor is moved to the end because setText
                    // would otherwise reset it. The stored text is also trimmed here.
                    ssidInput.setText(cleaned);
                    ssidInput.setSelection(cleaned.length());
                }
            }
        });

        // 新密码输入：禁止 '-' + 更新强度
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = passwordInput.getText().toString().trim();
                if (input.contains("-")) {
                    ToastUtils.showToast(getString(R.string.the_password_cannot_contain_the_character));
                    input = input.replaceAll("-", "");
                    passwordInput.setText(input);
                    passwordInput.setSelection(input.length());
                }
                // The level is computed on the dash-free, trimmed text, which is the same form the
                // OK handler will send.
                updatePasswordLevel(input, passwordLevelText);
            }
        });

        // 确认密码输入：同样判断
        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = confirmPasswordInput.getText().toString().trim();
                if (input.contains("-")) {
                    ToastUtils.showToast(getString(R.string.the_password_cannot_contain_the_character));
                    input = input.replaceAll("-", "");
                    confirmPasswordInput.setText(input);
                    confirmPasswordInput.setSelection(input.length());
                }
                // The confirm field writes to the same strength label, so the label shows the
                // strength of whichever password field changed last.
                updatePasswordLevel(input, passwordLevelText);
            }
        });
        String currentSsid = DayModeManager.getInstance().getInfo().getName();
        deviceNameText.setText(currentSsid);
        deviceIpMacText.setText(DayModeManager.getInstance().getInfo().getMac());

        // Prefilling the name field with the current name means an untouched field resubmits the
        // same name.
        ssidInput.setText(currentSsid);
        ssidInput.setSelection(currentSsid.length());


        // The save_wifi store is keyed by the cipher's encoding of the SSID with newlines removed;
        // the same key form is used when entries are removed and written after a rename.
        String encodedKey = APP.instance2.keyStoreCipher.encode(currentSsid);

        String storedPassword = getSharedPreferences("save_wifi", Context.MODE_PRIVATE)
                .getString(encodedKey.replaceAll("\n", ""), "-1");

        // "-1" is the default for a missing key, so any other value is an encoded password. It is
        // decoded into both fields, which also runs both watchers and sets the strength label.
        if (!storedPassword.equals("-1")) {
            String decodedPassword = APP.instance2.keyStoreCipher.decode(storedPassword);
            passwordInput.setText(decodedPassword);
            confirmPasswordInput.setText(decodedPassword);
        }

        // Positions 0, 1 and 2 become encryption codes 2, 3 and 4 through the +2 in the listener
        // below.
        String[] encryptionModes = {"WPA", "WPA2", "WPA/WPA2"};
        List<String> channelNumbers = new ArrayList<>(13);
        for (int i = 0; i < 13; i++) {
            channelNumbers.add(String.valueOf(i + 1));
        }

        ArrayAdapter<String> channelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, channelNumbers);
        channelSpinner.setAdapter(channelAdapter);

        ArrayAdapter<String> encryptionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, encryptionModes);
        encryptionSpinner.setAdapter(encryptionAdapter);

        // Defaults that hold only until the spinners report a selection; the setSelection calls
        // below lead the listeners to overwrite both fields.
        this.frequency = 1;
        this.encryption = 0;

        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedIndex, long id) {
                // For example, position 5 gives channel 6.
                RenamePasswordActivity.this.frequency = selectedIndex + 1;
                String log = "freqValue: " + RenamePasswordActivity.this.frequency;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        encryptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedIndex, long id) {
                // For example, WPA2 at position 1 gives code 3.
                RenamePasswordActivity.this.encryption = selectedIndex + 2;
                String log = "encrytpionValue: " + RenamePasswordActivity.this.encryption;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        try {
            // The stored values are mapped back to spinner positions with the inverse offsets:
            // channel "6" selects position 5 and encryption "3" selects position 1. If parsing
            // throws, the fallback selects position 9 (channel 10) and position 2 (WPA/WPA2, code
            // 4).
            int currentFrequency = Integer.valueOf(DayModeManager.getInstance().getInfo().getChannel());
            int currentEncryption = Integer.valueOf(DayModeManager.getInstance().getInfo().getEncryption());
            channelSpinner.setSelection(currentFrequency - 1);
            encryptionSpinner.setSelection(currentEncryption - 2);
        } catch (Exception e) {
            e.printStackTrace();
            channelSpinner.setSelection(9);
            encryptionSpinner.setSelection(2);
        }

        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and each failure returns before anything is sent. The
                // checks are: empty name, empty password, short password, empty confirmation,
                // short confirmation, and mismatch. Only the name failure sets a field error; the
                // others show a toast.
                String ssidInputText = RenamePasswordActivity.this.ssidInput.getText().toString().trim();
                RenamePasswordActivity.this.ssid = ssidInputText;
                String newPassword = RenamePasswordActivity.this.passwordInput.getText().toString().trim();
                RenamePasswordActivity.this.password = newPassword;
                String confirmPassword = RenamePasswordActivity.this.confirmPasswordInput.getText().toString().trim();

                if (ssidInputText == null || ssidInputText.equalsIgnoreCase("")) {
                    RenamePasswordActivity.this.ssidInput.setError(RenamePasswordActivity.this.getString(R.string.Please_Enter_Device_Name));
                    return;
                }

                if (newPassword == null || newPassword.equalsIgnoreCase("")) {
                    ToastUtils.showToast(RenamePasswordActivity.this.getString(R.string.Please_Enter_password));
                    return;
                }

                // 8 characters is also the threshold at which updatePasswordLevel starts grading
                // strength.
                if (newPassword != null && newPassword.length() < 8) {
                    ToastUtils.showToast(RenamePasswordActivity.this.getString(R.string.Password_needs_8));
                    return;
                }

                if (confirmPassword == null || confirmPassword.equalsIgnoreCase("")) {
                    ToastUtils.showToast(RenamePasswordActivity.this.getString(R.string.Please_Enter_password));
                    return;
                }

                if (confirmPassword != null && confirmPassword.length() < 8) {
                    ToastUtils.showToast(RenamePasswordActivity.this.getString(R.string.Password_needs_8));
                    return;
                }

                // Both values were trimmed above, so passwords that differ only by outer spaces
                // count as equal.
                if (!newPassword.equals(confirmPassword)) {
                    ToastUtils.showToast(RenamePasswordActivity.this.getString(R.string.different_password_re_enter));
                    return;
                }

                String hidden = RenamePasswordActivity.this.hiddenCheckBox.isChecked() ? "1" : "0";

                // With the encryption row gone, the spinner value is ignored and code 4 is sent,
                // the same code as the WPA/WPA2 option.
                if (RenamePasswordActivity.this.encryptionRow.getVisibility() == View.GONE) {
                    RenamePasswordActivity.this.encryption = 4;
                }

                // For example, name "Lamp", password "abcdefgh", channel 6, WPA2 and an unchecked
                // box give "Lamp-abcdefgh-6-3-0".
                String payload = ssidInputText + "-" + newPassword + "-" + frequency + "-" + encryption + "-" + hidden;
                // A non-zero return is treated as a failed send. On zero nothing more happens
                // here, and the outcome arrives later as a "receive" event in connectObserver.
                if (DeviceCommands.sendOwnNetwork(payload, DayModeManager.getInstance().getInfo()) != 0) {
                    ToastUtils.showToast(RenamePasswordActivity.this.getString(R.string.Setting_failed_Please_connect));
                }
            }
        });

    }

    /**
     * Shows a non-cancelable waiting dialog and polls every 2 seconds for a scan result whose SSID
     * matches the new name. Once one is found, it joins that network with the new password. It
     * leads either to the controller list (on failure or cancel) or to a socket reconnect (on
     * success).
     */
    private void showWifiConnectDialog() {
        View dialogView = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_tip_connect_wifi, null);
        final TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(dialogView);
        builder.setCancelable(false);
        connectDialog = builder.create();
        connectDialog.show();
        // Created here, while the method runs on the UI thread, so the handler is bound to the
        // main looper.
        statusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Message 0 is one poll: look up the submitted SSID in the current scan
                        // results.
                        ScanResult matchedResult = WifiHelper.findScanResult(RenamePasswordActivity.this.getBaseContext(), RenamePasswordActivity.this.ssid);
                        if (matchedResult != null) {
                            // Pending polls are dropped before connecting, so a later poll cannot
                            // start a second join attempt.
                            this.removeCallbacksAndMessages(null);
                            WifiHelper.connectToNetwork(RenamePasswordActivity.this.getBaseContext(), matchedResult, RenamePasswordActivity.this.password, new ConnectionCallback() {
                                @Override
                                public void onConnectStart(String ssid, String bssid) {
                                }

                                @Override
                                public void onFailure(String ssid, String bssid, int errorCode) {
                                    RenamePasswordActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (RenamePasswordActivity.this.connectDialog.isShowing()) {
                                                RenamePasswordActivity.this.connectDialog.dismiss();
                                            }
                                            ToastUtils.showToast(RenamePasswordActivity.this.getString(R.string.Connection_to_the_device_failed));
                                            Intent intent = new Intent(RenamePasswordActivity.this, ListOfControllers.class);
                                            intent.putExtra("goto_wifi_list", true);
                                            RenamePasswordActivity.this.startActivity(intent);
                                            RenamePasswordActivity.this.finish();
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(String ssid, String bssid) {
                                    RenamePasswordActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (RenamePasswordActivity.this.connectDialog.isShowing()) {
                                                RenamePasswordActivity.this.connectDialog.dismiss();
                                            }
                                            // The saved_device record for the new SSID stores the
                                            // SSID, the gateway address and the matched scan
                                            // result's BSSID, separated by commas.
                                            String gateway = WifiHelper.getGatewayAddress(RenamePasswordActivity.this.getBaseContext());
                                            String router = matchedResult.BSSID;
                                            String valueToSave = ssid + "," + gateway + "," + router;
                                            RenamePasswordActivity.this.getSharedPreferences("saved_device", MODE_PRIVATE).edit().putString(ssid, valueToSave).commit();
                                            // The flag must be set before connectDevice, so that
                                            // the "success" event triggered by that call shows the
                                            // confirmation.
                                            RenamePasswordActivity.this.renamePending = true;
                                            SocketFacade.getInstance().connectDevice(DayModeManager.getInstance().getInfo(), RenamePasswordActivity.this.connectObserver);
                                        }
                                    });
                                }
                            });
                            return;
                        }
                        // No match yet, so the handler polls again in 2 seconds. This repeats
                        // until the network appears, the user cancels, or onDestroy clears the
                        // queue.
                        sendEmptyMessageDelayed(0, 2000L);
                        return;
                    case 1:
                        // Message 1 tries to switch Wi-Fi on; any exception is printed and
                        // otherwise ignored.
                        try {
                            ((WifiManager) RenamePasswordActivity.this.getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    default:
                        return;
                }
            }
        };
        // The first poll runs 2 seconds after the dialog appears.
        statusHandler.sendEmptyMessageDelayed(0, 2000L);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            // Cancelling stops the poll and leaves for the controller list with goto_wifi_list
            // set, the same exit as a failed connection.
            @Override
            public void onClick(View v) {
                RenamePasswordActivity.this.connectDialog.dismiss();
                statusHandler.removeCallbacksAndMessages(null);
                Intent intent = new Intent(RenamePasswordActivity.this, ListOfControllers.class);
                intent.putExtra("goto_wifi_list", true);
                RenamePasswordActivity.this.startActivity(intent);
                RenamePasswordActivity.this.finish();
            }
        });
    }


    /**
     * Builds the form, then creates connectObserver and the toolbar. A long press on jbl_test
     * opens the status dialog only while isDeviceConnected is true; otherwise it shows a toast.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_password);

        // This must be found before initViews, because the OK handler created there reads the
        // row's visibility.
        this.encryptionRow = findViewById(R.id.rl_encrytpion);
        findViewById(R.id.jbl_test).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isDeviceConnected()) {
                    DeviceDialogs.showStatusDialog(RenamePasswordActivity.this);
                } else {
                    ToastUtils.showToast(getString(R.string.connect_first));
                }
                return true;
            }
        });
        initViews();
        // Handles four socket events from the map's "event" key: success, receive, error and end.
        // Work that touches views is posted to the UI thread, because the calling thread is not
        // controlled here.
        connectObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg instanceof Map) {
                    Map msg = (Map) arg;
                    String event = (String) msg.get("event");
                    if (event.equals("success")) {
                        APP.instance2.onMessage("renameact connect ");
                        // A handshake is sent on every successful connect, whether or not a rename
                        // is in flight.
                        DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                        // The flag is cleared before posting, so a later reconnect does not repeat
                        // the toast.
                        if (renamePending) {
                            renamePending = false;
                            RenamePasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(getString(R.string.modified_successfully));
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The name label is read from DayModeManager 150 ms
                                            // after the toast rather than from the submitted ssid.
                                            deviceNameText.setText(DayModeManager.getInstance().getInfo().getName());
                                        }
                                    }, 150);
                                }
                            });

                        }

                    } else if (event.equals("receive")) {
                        // Each received frame is first handed to MessageParser.dispatch, and only
                        // then checked for the rename acknowledgement.
                        byte[] response = (byte[]) msg.get("msg");
                        String message = new String(response);
                        MessageParser.dispatch(response);
                        if (message.contains(EncodedStrings.renameAck)) {
                            // The name still held for the device is used as the old key in both
                            // preference stores.
                            String oldSSID = DayModeManager.getInstance().getInfo().getName();
                            getSharedPreferences("saved_device", MODE_PRIVATE).edit().remove(oldSSID).apply();
                            String encodedOldSsid = APP.instance2.keyStoreCipher.encode(oldSSID);
                            getSharedPreferences("save_wifi", MODE_PRIVATE).edit().remove(encodedOldSsid.replaceAll("\n", "")).apply();
                            // Double quotes are stripped from the submitted SSID before it is
                            // encoded as the save_wifi key. The saved_device key below uses the
                            // SSID as entered.
                            String encryptedSSID = APP.instance2.keyStoreCipher.encode(RenamePasswordActivity.this.ssid.replaceAll("\"", ""));
                            String encryptedPassword = APP.instance2.keyStoreCipher.encode(RenamePasswordActivity.this.password);
                            getSharedPreferences("save_wifi", MODE_PRIVATE).edit().putString(encryptedSSID.replaceAll("\n", ""), encryptedPassword).commit();
                            // Is the device's IP among the last scan results?
                            boolean isConnected = false;
                            int i = 0;
                            while (true) {
                                if (i >= WifiScanner.scanResults.size()) {
                                    break;
                                } else if (WifiScanner.scanResults.get(i).capabilities.equals(DayModeManager.getInstance().getInfo().getIp())) {
                                    isConnected = true;
                                    break;
                                } else {
                                    i++;
                                }
                            }
                            // The socket is dropped and the network rejoined when the device IP
                            // was not found in the scan list, or when it equals the AP controller
                            // address. Otherwise the device is treated as still reachable at its
                            // IP.
                            if (!isConnected || DayModeManager.getInstance().getInfo().getIp().equals(cn.calvito.socketmodule.HostAddresses.apController())) {
                                SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
                                // The old network profile is removed from the phone, so it does
                                // not rejoin the old name.
                                WifiHelper.forgetSavedNetwork(RenamePasswordActivity.this.getBaseContext(), oldSSID);
                                RenamePasswordActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // From Android Q on, the network is not joined here. A
                                        // dialog is shown instead, the record is saved with the
                                        // device MAC, and after 5 seconds the device list opens
                                        // and ActivityTracker.finishAll runs. Older versions poll
                                        // and join through showWifiConnectDialog.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            View dialogView = ((LayoutInflater) RenamePasswordActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_tip_connect_wifi, null);
                                            ((TextView) dialogView.findViewById(R.id.cancel)).setText("");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(RenamePasswordActivity.this, R.style.DialogTheme);
                                            builder.setView(dialogView);
                                            builder.setCancelable(false);
                                            final AlertDialog mConnectDialog = builder.create();
                                            mConnectDialog.show();
                                            String gateway = WifiHelper.getGatewayAddress(RenamePasswordActivity.this.getBaseContext());
                                            String mac = DayModeManager.getInstance().getInfo().getMac();
                                            String valueToSave = RenamePasswordActivity.this.ssid + "," + gateway + "," + mac;
                                            RenamePasswordActivity.this.getSharedPreferences("saved_device", MODE_PRIVATE).edit().putString(RenamePasswordActivity.this.ssid, valueToSave).commit();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mConnectDialog.dismiss();
                                                    RenamePasswordActivity.this.startActivity(new Intent(RenamePasswordActivity.this, JBLdeviceListAct.class));
                                                    ActivityTracker.finishAll();
                                                }
                                            }, 5000);
                                        } else {
                                            RenamePasswordActivity.this.showWifiConnectDialog();
                                        }
                                    }
                                });
                            } else {
                                // On the in-place path, the record stores the SSID, the device IP
                                // and its MAC. A handshake and a Wi-Fi scan follow, and then the
                                // same confirmation toast and delayed name refresh as on
                                // reconnect.
                                String valueToSave = RenamePasswordActivity.this.ssid + "," + DayModeManager.getInstance().getInfo().getIp() + "," + DayModeManager.getInstance().getInfo().getMac();
                                getSharedPreferences("saved_device", MODE_PRIVATE).edit().putString(RenamePasswordActivity.this.ssid, valueToSave).commit();
                                DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                                WifiScanner.startScan();
                                RenamePasswordActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(RenamePasswordActivity.this.getString(R.string.modified_successfully));
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                deviceNameText.setText(DayModeManager.getInstance().getInfo().getName());
                                            }
                                        }, 150);
                                    }
                                });
                            }
                        }
                        // The status dialog is refreshed after every received frame, not only
                        // after an acknowledgement.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DeviceDialogs.refreshStatus();
                            }
                        });
                    } else if (event.equals("error")) {
                        // Codes 7, 9 and 5 lead to a retry decision; any other code is only
                        // reported to APP.instance2.onMessage.
                        int code = (int) msg.get("code");
                        APP.instance2.onMessage("renameact error " + msg.get("msg"));
                        if (code == 7 || code == 9 || code == 5) {
                            // On "network is unreachable", the calling thread sleeps for 1 second
                            // before the retry decision.
                            if (arg.toString().toLowerCase().contains("network is unreachable")) {
                                SystemClock.sleep(1000);
                            }
                            // The observer reconnects only while this activity is the tracked
                            // current one. Otherwise it unregisters itself, so the retries stop
                            // once the user has left.
                            if (!APP.instance2.activityTracker.currentActivityName.equals(RenamePasswordActivity.this.getLocalClassName())) {
                                SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), connectObserver);
                            } else {
                                SocketFacade.getInstance().connectDevice(DayModeManager.getInstance().getInfo(), connectObserver);
                            }
                        }
                    } else if (event.equals("end")) {
                        // A closed connection always triggers a reconnect with the same observer.
                        APP.instance2.onMessage("renameact end ");
                        SocketFacade.getInstance().connectDevice(DayModeManager.getInstance().getInfo(), connectObserver);
                    }
                }
            }
        };
        this.toolbar = findViewById(R.id.toolbar_rename_password);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.my_controller);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // At creation, the observer is registered only when the phone reports a non-empty Wi-Fi
        // SSID. onResume registers it in any case.
        wifiInfo = NetworkUtils.getWifiInfo(getApplicationContext());
        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
            SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), connectObserver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The status dialog and its handler are shared static members of DeviceDialogs, so they
        // are dismissed and cleared here to stop them outliving this activity.
        Dialog statusDialog = DeviceDialogs.dialog;
        if (statusDialog != null && statusDialog.isShowing()) {
            DeviceDialogs.dialog.dismiss();
        }
        Handler handler = DeviceDialogs.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        Dialog openConnectDialog = connectDialog;
        if (openConnectDialog != null && openConnectDialog.isShowing()) {
            this.connectDialog.dismiss();
        }
        // Clearing the poll queue stops any pending scan lookup from running after the activity is
        // destroyed.
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }
        this.connectObserver = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button; the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }




    /**
     * The observer is detached while the activity is not in the foreground. Both password fields
     * are masked again, with the cursor moved to the end.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), connectObserver);
        if (passwordInput != null && confirmPasswordInput != null) {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            String passwordText = passwordInput.getText().toString().trim();
            passwordInput.setSelection(passwordText.length());
            if (passwordLayout != null) {
                // Turning the visibility toggle off and on again resets its icon to match the
                // re-masked field.
                passwordLayout.setPasswordVisibilityToggleEnabled(false);
                passwordLayout.setPasswordVisibilityToggleEnabled(true);
            }
            confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            String confirmText = confirmPasswordInput.getText().toString().trim();
            confirmPasswordInput.setSelection(confirmText.length());
            if (confirmPasswordLayout != null) {
                confirmPasswordLayout.setPasswordVisibilityToggleEnabled(false);
                confirmPasswordLayout.setPasswordVisibilityToggleEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is reattached on each resume, matching the removal in onPause.
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), connectObserver);
    }

}
