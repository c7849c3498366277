/*
 * Activity that lists the saved controllers (keys of the saved_device preferences) and connects to
 * the one the user taps. A tap finds the device among WifiScanner's results, or uses the current
 * Wi-Fi when its SSID matches, or offers to join the saved network. connectDevice then shows the
 * progress dialog, creates a DeviceConnectObserver and arms a 35 s timeout on handler. That
 * observer and the runnables it posts share this activity's package-private state: isActive, the
 * counters, the flags and the single progressDialog slot that every dialog replaces.
 */
package de.ralteto.rgbled.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.device.NetworkUtils;
import app.device.WifiHelper;

import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.base.LogUtil;
import cn.calvito.socketmodule.tcp.BaseDevice;
import cn.calvito.socketmodule.tcp.TcpClientRegistry;
import cn.calvito.socketmodule.udp.WifiScanner;

import com.syvara.wificonnhelperlib.utils.ConnectionCallback;
import com.syvara.wificonnhelperlib.utils.WifiConnector;
import com.syvara.wificonnhelperlib.utils.WifiManagerHelper;

import de.ralteto.rgbled.adapters.DeviceAdapter;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.ActivityTracker;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.ToastUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ListOfControllers extends AppCompatActivity implements ConnectionCallback {

    /**
     * Message codes for handler. GOT_UDP fires 30 s after connectWifi unless onSuccess or
     * onFailure removes it, and shows the Wi-Fi join failure alert.
     */
    final private int GOT_UDP = 0;
    /**
     * FAILED_UDP stops the refresh icon's spin 1 s after a refresh tap.
     */
    final private int FAILED_UDP = 1;
    /**
     * GOT_TIMEOUT fires 35 s after the latest connectDevice call made while active, unless the
     * handler is cleared first.
     */
    final private int GOT_TIMEOUT = 2;
    /**
     * SCAN_UPDATE reposts itself every 3 s between onResume and onPause.
     */
    final private int SCAN_UPDATE = 3;
    /**
     * Saved entry of the last tapped or long-pressed device, split on commas. The tap handler
     * reads fields 0, 1 and 2 as name, password and MAC.
     */
    public static String[] selectedDeviceInfo;
    /**
     * Consecutive code-7 errors. The observer gives up when this exceeds maxUnreachableCount,
     * which happens on the 21st error.
     */
    int unreachableCount = 0;
    int maxUnreachableCount = 20;
    /**
     * Code-9 errors. Exceeding maxRetryCount (on the 11th) ends retrying, and the connecting
     * message shows maxRetryCount - retryCount as the tries left.
     */
    int retryCount = 0;
    int maxRetryCount = 10;
    /**
     * SSID of the tapped device (field 0 of its saved entry). It titles most alerts and is
     * compared with the phone's current SSID.
     */
    String currentSsid = "";
    ImageView settingsButton;
    ImageView refreshButton;
    ListView deviceList;

    DeviceAdapter deviceAdapter;
    Toolbar toolbar;
    /**
     * Time of the last accepted or rejected list tap, used by the 800 ms double-tap guard.
     */
    private long lastClickTime;
    /**
     * Gates socket connects and observer events. Set on resume, tap and refresh; cleared on pause
     * and when the observer gives up.
     */
    boolean isActive;
    private View gpsTipView;
    /**
     * Time of the last back press that showed the exit toast.
     */
    private long lastBackPressTime = 0L;
    private WifiConnector wifiConnector;

    /**
     * saved_device preferences. Each key is a device name and each value a comma-separated entry.
     */
    public SharedPreferences savedDevicesPrefs;
    public SharedPreferences.Editor savedDevicesEditor;
    WifiManagerHelper wifiHelper;

    /**
     * Rows shown by the list adapter, rebuilt from the preference keys on every onResume.
     */
    ArrayList<String> deviceNames;
    /**
     * Single slot for the current dialog: the connecting dialog, the Wi-Fi joining dialog or an
     * error alert. Each new dialog dismisses the showing one before taking the slot. onCreate
     * fills it, so it is non-null until onDestroy clears it while it is showing.
     */
    AlertDialog progressDialog;
    /**
     * Observer of the connect in progress. It is replaced on each connectDevice call and
     * unregistered in onPause, in finish and when the device reports ready.
     */
    Observer deviceObserver;

    private WifiBroadcastReceiver wifiScanReceiver;
    private Observer listObserver;
    Handler handler;

    /**
     * Set before an automatic retry so connectDevice leaves the dialog as it is; connectDevice
     * clears it again.
     */
    boolean reconnecting = false;
    /**
     * Set when the user picks no upgrade after a failed upgrade, so the next upgrade-check reply
     * goes straight to the handshake. Cleared once the device reports ready.
     */
    boolean skipUpgrade = false;
    /**
     * True while the upgrade flow runs; it silences generic operation-failed alerts.
     */
    boolean upgrading = false;

    /**
     * Single entry point for user-started connects and automatic retries: it updates the dialog,
     * binds a new observer and starts the socket connect.
     */
    void connectDevice(final BaseDevice device) {
        // Cleared so that a later socket-closed error can tell whether this attempt received any
        // data.
        hasReceivedData = false;
        LogUtil.log("connect mac " + device.getMac());

        // A retry flagged by reconnecting skips the dialog update exactly once.
        if (reconnecting) {
            reconnecting = false;
        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When a dialog is showing, it is retitled and its message gets the tries left
                    // appended. For example, retryCount 3 with the default limit of 10 appends 7;
                    // the count is read when the runnable runs.
                    if (progressDialog.isShowing()) {
                        progressDialog.setTitle(device.getName());
                        progressDialog.setMessage(getString(R.string.Connecting) + (maxRetryCount - retryCount));

                    } else {
                        // Otherwise, a new non-cancelable connecting dialog takes the
                        // progressDialog slot.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListOfControllers.this, R.style.DialogTheme);
                        builder.setTitle(device.getName()).setCancelable(false).setMessage(ListOfControllers.this.getString(R.string.Connecting));
                        progressDialog = builder.create();
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }
                }
            });

        }

        deviceObserver = null;
        // A new observer per attempt ties the events of this attempt to this device.
        deviceObserver = new DeviceConnectObserver(this, device);
        // While inactive, no socket connect or timeout is started, although the dialog step above
        // still ran.
        if (isActive) {
            SocketFacade.getInstance().connectDevice(device, deviceObserver);
            // Removing first keeps one pending timeout, measured from the latest attempt. For
            // example, attempts at 0 s and 10 s time out at 45 s.
            handler.removeMessages(GOT_TIMEOUT);
            handler.sendEmptyMessageDelayed(GOT_TIMEOUT, 35 * 1000);
        }
    }


    /**
     * Linear search of WifiScanner's shared scanResults for an exact, case-sensitive SSID match; a
     * null SSID gives false.
     */
    boolean isSsidScanned(String ssid) {

        if (ssid == null) {
            return false;
        }
        for (int i = 0; i < WifiScanner.scanResults.size(); i++) {
            if (ssid.equals(WifiScanner.scanResults.get(i).SSID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When nothing is saved, appends the placeholder row, which the tap and long-press handlers
     * recognise by its text and ignore.
     */
    private void updateDeviceList() {

        if (savedDevicesPrefs.getAll().size() == 0) {
            deviceNames.add(getString(R.string.no_controller_added));
        }

        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the TCP client registered for the IP in DayModeManager's info. No client means not
     * connected; otherwise the client's connected flag decides.
     */
    final boolean isDeviceConnected() {
        if (TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()) == null) {
            return false;
        }
        return TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()).connected;
    }

    /**
     * Warns when Wi-Fi is off but still starts WifiScanner's scan. The helper's scan runs only
     * while ActivityTracker reports the screen visible.
     */
    final void refreshDeviceState() {
        if (!wifiHelper.isWifiEnabled()) {
            ToastUtils.showToast(getString(R.string.WLAN_is_closed));
        }
        WifiScanner.startScan();
        if (ActivityTracker.isVisible()) {
            wifiHelper.scan();
        }

        // The first onResume calls this before creating the adapter, so the adapter can still be
        // null here.
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks whether location services are switched on.
     */
    @SuppressWarnings("deprecation")
    private boolean isLocationEnabled() {
        boolean enabled = false;
        // From KitKat on, the location mode setting decides, and a missing setting is logged and
        // counts as off.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                    enabled = true;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Before KitKat, any non-empty list of allowed providers counts as enabled.
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationProviders)) {
                enabled = true;
            }
        }
        return enabled;
    }

    /**
     * Shows the GPS tip bar while location is off and hides it when location is on, on mode and
     * provider changes. Ignored while the screen is not visible. Registered in onCreate,
     * unregistered in onDestroy.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ActivityTracker.isVisible()) {
                return;
            }
            if (!TextUtils.isEmpty(intent.getAction())) {
                if (intent.getAction().equalsIgnoreCase("android.location.MODE_CHANGED") || intent.getAction().equalsIgnoreCase("android.location.PROVIDERS_CHANGED")) {
                    if (isLocationEnabled()) {
                        gpsTipView.setVisibility(View.GONE);
                    } else {
                        gpsTipView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Shows a non-cancelable tip dialog and polls until the phone is on the SSID stored in
     * DayModeManager's info, then connects with that info. Polling starts after 3.5 s and repeats
     * every 2 s.
     */
    final void waitForWifiConnection() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_tip_connect_wifi, null);
        final TextView cancelView = (TextView) dialogView.findViewById(R.id.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(dialogView).setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // waitCount is a field, so resetting it here gives each wait a fresh budget of
        // maxWaitCount polls.
        waitCount = 0;

        final Handler pollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Counted before the check. The 16th poll, at 3.5 s + 15 × 2 s = 33.5 s, closes
                // the dialog without connecting.
                waitCount++;


                if (waitCount > maxWaitCount) {
                    dialog.dismiss();
                    return;
                }
                String ssid = wifiHelper.getCurrentSsid(getBaseContext());
                // Not yet on the device network. If the network is visible in a scan and has a
                // saved configuration, WifiConnector joins it; otherwise the next poll runs in 2
                // s.
                if (ssid == null || ssid.length() == 0 || !DayModeManager.getInstance().getInfo().getName().equalsIgnoreCase(ssid)) {

                    if (WifiHelper.findScanResult(getBaseContext(), DayModeManager.getInstance().getInfo().getName()) != null) {
                        WifiConfiguration configuration = wifiHelper.findConfiguration(DayModeManager.getInstance().getInfo().getName());
                        if (configuration != null) {
                            // Pending polls are cleared so that none run while the join is in
                            // flight. A failed join closes the dialog and ends the wait.
                            this.removeCallbacksAndMessages(null);
                            wifiConnector.setConfiguration(configuration);
                            wifiConnector.connect(new ConnectionCallback() {
                                        @Override
                                        public void onConnectStart(String ssid, String bssid) {

                                        }

                                        @Override
                                        public void onFailure(String ssid, String bssid, int errorCode) {
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void onSuccess(String ssid, String bssid) {
                                            dialog.dismiss();
                                            LogUtil.log("connect 9");
                                            connectDevice(DayModeManager.getInstance().getInfo());
                                        }
                                    });

                        } else {
                            this.sendEmptyMessageDelayed(0, 2000);
                        }
                    } else {
                        this.sendEmptyMessageDelayed(0, 2000);
                    }

                } else {

                    // Already on the device network: close the tip and connect using the stored
                    // info as the device.
                    if (DayModeManager.getInstance().getInfo().getName().equalsIgnoreCase(ssid)) {
                        dialog.dismiss();
                        LogUtil.log("connect 10");
                        connectDevice(DayModeManager.getInstance().getInfo());
                    }
                }
            }
        };


        pollHandler.sendEmptyMessageDelayed(0, 3500);

        // Cancel stops polling and rescans instead of connecting.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pollHandler.removeCallbacksAndMessages(null);
                refreshDeviceState();
            }
        });

    }

    /**
     * Whenever the activity finishes, including the back-press exit, it also unregisters the
     * current observer and drops the connection to the stored IP.
     */
    @Override
    public void finish() {
        super.finish();
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), deviceObserver);
        SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_of_controllers);

        wifiHelper = new WifiManagerHelper(this);
        wifiConnector = new WifiConnector(this);

        // Reacts to update_list from the UDP side by recreating the adapter over deviceNames on
        // the UI thread. From Android 10 on, it does so only once WifiScanner has results. Added
        // in onResume, removed in onPause.
        listObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg instanceof Map) {
                    Map map = (Map) arg;
                    String event = (String) map.get("event");
                    if ("update_list".equals(event)) {

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deviceAdapter = new DeviceAdapter(ListOfControllers.this, deviceNames);
                                    deviceList.setAdapter(deviceAdapter);
                                }
                            });

                        } else {
                            if (WifiScanner.scanResults.size() <= 0) {
                                return;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deviceAdapter = new DeviceAdapter(ListOfControllers.this, deviceNames);
                                    deviceList.setAdapter(deviceAdapter);
                                }
                            });
                        }
                    } else if (event.equals("udp_error")) {
                    }

                }
            }
        };

        // Created in onCreate, so it runs on the main thread. The observer's runnables clear it
        // when an upgrade starts and when the device is ready.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    case GOT_UDP:
                        // Thirty seconds after connectWifi with no result, the joining dialog is
                        // replaced by a failure alert whose OK rescans.
                        AlertDialog.Builder failedDialogBuilder = new AlertDialog.Builder(ListOfControllers.this, R.style.DialogTheme);
                        failedDialogBuilder.setTitle(currentSsid).setMessage(R.string.Connect_wifi_failed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                refreshDeviceState();
                            }
                        });
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        progressDialog = failedDialogBuilder.create();
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        break;

                    case FAILED_UDP:
                        refreshButton.clearAnimation();
                        break;

                    case SCAN_UPDATE:
                        // Reposts itself, so the loop runs every 3 s until onPause removes
                        // SCAN_UPDATE or the handler is cleared.
                        deviceAdapter.notifyDataSetChanged();
                        WifiScanner.startScan();
                        sendEmptyMessageDelayed(SCAN_UPDATE, 3000);
                        break;

                    case GOT_TIMEOUT:
                        // Thirty-five seconds after the latest connectDevice: close the dialog,
                        // toast only while active, and drop the connection to the stored IP.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (isActive) {
                            ToastUtils.showToast(getString(R.string.Operation_failed));
                        }
                        SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
                        break;


                    default:
                        break;
                }
            }
        };

        // Unshown placeholder that keeps progressDialog non-null before the first connect.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(getString(R.string.Connecting));
        progressDialog = builder.create();

        // The editor is created once and reused by removeSavedDevice.
        savedDevicesPrefs = getSharedPreferences("saved_device", MODE_PRIVATE);
        getSharedPreferences("first_time_device", MODE_PRIVATE);
        savedDevicesEditor = savedDevicesPrefs.edit();

        toolbar = (Toolbar) findViewById(R.id.toolbar_rgb);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.My_controllers);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        settingsButton = (ImageView) findViewById(R.id.imgBtnSettings);
        deviceList = (ListView) findViewById(R.id.lv_rgb_devices);
        refreshButton = (ImageView) findViewById(R.id.refresh);


        new Thread() {
            @Override
            public void run() {
                try {
                    while (!NetworkUtils.isNetworkConnected(ListOfControllers.this)) {
                        sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();


        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android 10 on, settings opens the device list screen; earlier versions open
                // the Wi-Fi list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startActivity(new Intent(ListOfControllers.this, JBLdeviceListAct.class));
                } else {
                    startActivity(new Intent(ListOfControllers.this, WifiList.class));
                }

            }
        });

        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh marks the activity active, spins the icon until FAILED_UDP stops it,
                // and rescans.
                isActive = true;
                Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate);
                anim.setInterpolator(new LinearInterpolator());
                anim.setFillAfter(true);
                refreshButton.startAnimation(anim);
                // Removing first restarts the 1 s stop timer on repeated taps.
                handler.removeMessages(FAILED_UDP);
                handler.sendEmptyMessageDelayed(FAILED_UDP, 1000);

                refreshDeviceState();
                deviceAdapter.notifyDataSetChanged();
            }
        });


        // Long press asks before removing a saved device from the preferences, the list and the
        // phone's saved networks. The placeholder row is ignored.
        deviceList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String name = parent.getItemAtPosition(position).toString();
                if (name.equals(getString(R.string.no_controller_added))) {
                    return true;
                }


                // Without a limit, this split drops trailing empty fields, unlike the tap
                // handler's split with -1.
                selectedDeviceInfo = savedDevicesPrefs.getString(name, ",,,").split(",");
                AlertDialog.Builder builder = new AlertDialog.Builder(ListOfControllers.this, R.style.DialogTheme);

                final String selected = parent.getItemAtPosition(position).toString();
                builder.setTitle(selected).setMessage(R.string.remove_the_controller).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Removes the preference, the row and the network in turn, then
                        // updateDeviceList adds the placeholder if that was the last device.
                        removeSavedDevice(selected);
                        deviceNames.remove(selected);
                        String s = "names deleted: " + selected;
                        deviceAdapter.notifyDataSetChanged();
                        wifiHelper.removeNetwork(selected);
                        updateDeviceList();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

                builder.create().show();
                return true;
            }
        });


        deviceList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // isActive is set even when the tap is rejected below.
                isActive = true;
                long now = System.currentTimeMillis();
                long lastClickBefore = lastClickTime;
                // Double-tap guard. A tap within 800 ms of the previous one is dropped and also
                // moves the window forward, so taps at 0, 500 and 1000 ms connect only once.
                if (now - lastClickTime < 800) {
                    lastClickTime = now;
                    return;
                }
                lastClickTime = now;
                SystemClock.sleep(50);
                String currentName = parent.getItemAtPosition(position).toString();
                if (currentName.equals(getString(R.string.no_controller_added))) {
                    return;
                }

                // With Wi-Fi off, it turns Wi-Fi on, asks the user to wait and stops; the user
                // must tap again.
                if (!wifiHelper.isWifiEnabled()) {
                    wifiHelper.enableWifi();
                    ToastUtils.showToast(getString(R.string.wifi_close_wait));
                    return;
                }

                // Limit -1 keeps empty fields, so the default for a missing key yields four empty
                // strings rather than an empty array.
                selectedDeviceInfo = savedDevicesPrefs.getString(currentName, ",,,").split(",", -1);
                final String currentNameForSelectedDevice = selectedDeviceInfo[0];
                currentSsid = currentNameForSelectedDevice;

                String selectedDeviceMacAddress = selectedDeviceInfo[2];
                String selectedDevicePassword = selectedDeviceInfo[1];

                // First choice is a scan result whose BSSID equals the saved MAC without colons,
                // ignoring case: AA:BB:CC:DD:EE:FF matches aabbccddeeff. The result's capabilities
                // field is then set as the device IP.
                for (int i = 0; i < WifiScanner.scanResults.size(); i++) {
                    if (WifiScanner.scanResults.get(i).BSSID.equalsIgnoreCase(selectedDeviceMacAddress.replaceAll(":", ""))) {
                        final BaseDevice baseDevice = new BaseDevice(WifiScanner.scanResults.get(i).BSSID, currentName);
                        baseDevice.setIp(WifiScanner.scanResults.get(i).capabilities);
                        // A user-started connect resets both failure counters.
                        retryCount = 0;
                        unreachableCount = 0;
                        LogUtil.log("connect 1");
                        connectDevice(baseDevice);
                        return;
                    }
                }


                String connectedWifi = wifiHelper.getCurrentSsid(view.getContext());
                // Second choice: the phone is already on the saved SSID, compared ignoring case,
                // so it connects with the saved MAC and name.
                if (currentSsid.equalsIgnoreCase(connectedWifi)) {

                    retryCount = 0;
                    unreachableCount = 0;
                    LogUtil.log("connect 2");
                    connectDevice(new BaseDevice(selectedDeviceMacAddress, currentNameForSelectedDevice));
                    return;
                } else {

                    // From Android 10 on, nothing more happens; the saved-network join below runs
                    // only on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return;
                    }

                    final String ssid = currentNameForSelectedDevice;

                    // With a saved configuration, the user confirms and connectWifi joins. Without
                    // one, the device is forgotten and the Wi-Fi list opens.
                    final WifiConfiguration configuration = wifiHelper.findConfiguration(currentSsid);
                    if (configuration != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(ListOfControllers.this, R.style.DialogTheme);
                        builder.setTitle(currentNameForSelectedDevice).setMessage(getString(R.string.connect_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                connectWifi(configuration);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    } else {
                        removeSavedDevice(currentNameForSelectedDevice);
                        deviceNames.remove(currentNameForSelectedDevice);
                        wifiHelper.removeNetwork(ssid);
                        // Clears all pending handler work, including the scan loop, before the
                        // Wi-Fi list opens.
                        handler.removeCallbacksAndMessages(null);
                        startActivity(new Intent(ListOfControllers.this, WifiList.class));
                    }
                }
            }
        });


        View versionTextView = findViewById(R.id.version);
        versionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), ImprintActivity.class));
            }
        });

        gpsTipView = findViewById(R.id.ll_gps_tip);
        gpsTipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
            }
        });

        // Location broadcasts toggle gpsTipView through locationReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.MODE_CHANGED");
        filter.addAction("android.location.PROVIDERS_CHANGED");
        registerReceiver(locationReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops every pending message and callback. progressDialog is nulled only if it was
        // showing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        deviceObserver = null;
        unregisterReceiver(locationReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Exiting needs two back presses within 2 s. The first shows a toast and records the time;
        // the second finishes and exits the process. Presses at 0 s and 1.5 s exit, while presses
        // at 0 s and 2.5 s only toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            long timeSinceLastPressed = System.currentTimeMillis() - lastBackPressTime;
            if (timeSinceLastPressed > 2000) {
                Toast.makeText(getApplicationContext(), R.string.exit_app, Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else {
                this.finish();
                System.exit(0);
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes the new intent the one onStart reads extras from.
        setIntent(intent);
        getIntent().putExtras(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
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
        // Going inactive makes the observer ignore events and connectDevice skip socket connects.
        // The scan receiver, the device and UDP observers and the scan loop are all released.
        isActive = false;
        unregisterReceiver(wifiScanReceiver);
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), deviceObserver);
        SocketFacade.getInstance().removeUdpObserver(listObserver);
        handler.removeMessages(SCAN_UPDATE);

    }


    @Override
    protected void onResume() {

        super.onResume();
        if (isLocationEnabled()) {
            gpsTipView.setVisibility(View.GONE);
        } else {
            gpsTipView.setVisibility(View.VISIBLE);
        }
        isActive = true;
        // Wi-Fi is switched on and a rescan starts each time the screen returns.
        wifiHelper.enableWifi();
        refreshDeviceState();
        wifiScanReceiver = new WifiBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiScanReceiver, filter);

        // Rebuilt from the preference keys, in the iteration order of the map getAll returns.
        deviceNames = new ArrayList<String>();

        for (Map.Entry<String, ?> stringEntry : savedDevicesPrefs.getAll().entrySet()) {
            deviceNames.add(stringEntry.getKey());
            String s = "names: " + stringEntry.getKey();
        }

        deviceAdapter = new DeviceAdapter(this, deviceNames);
        deviceList.setAdapter(deviceAdapter);

        // Adds the placeholder row if nothing is saved.
        updateDeviceList();

        SocketFacade.getInstance().addUdpObserver(listObserver);

        // Starts the 3 s SCAN_UPDATE loop that onPause stops.
        handler.sendEmptyMessageDelayed(SCAN_UPDATE, 3000);
    }

    /**
     * Poll count and limit used by waitForWifiConnection.
     */
    private int waitCount = 0;
    private int maxWaitCount = 15;
    /**
     * Set on any received bytes and cleared at each connectDevice, so a socket-closed error means
     * a controller restart only when nothing came back.
     */
    boolean hasReceivedData = false;

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        String result = intent.getStringExtra("info");
        // info is blanked after it is read, so it is handled at most once per intent.
        intent.putExtra("info", "");
        if (result != null && result.length() > 0) {
            LogUtil.log("connect 3");
        } else if (intent.getBooleanExtra("goto_wifi_list", false)) {
            // Reset before opening, so returning to this screen does not open the Wi-Fi list
            // again.
            intent.putExtra("goto_wifi_list", false);
            startActivity(new Intent(this, WifiList.class));
        }
    }


    /**
     * On each scan-results broadcast it refreshes the list and starts another WifiScanner scan.
     * Registered in onResume, unregistered in onPause.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

                deviceAdapter.notifyDataSetChanged();
                WifiScanner.startScan();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the current dialog but keeps the reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void connectWifi(WifiConfiguration configuration) {
        // Arms the 30 s GOT_UDP failure alert, which onSuccess and errorCode 1 in onFailure
        // cancel.
        handler.sendEmptyMessageDelayed(GOT_UDP, 30 * 1000);

        AlertDialog.Builder builder = new AlertDialog.Builder(ListOfControllers.this, R.style.DialogTheme);
        // WifiConfiguration stores SSIDs in quotes, so they are stripped for the title.
        builder.setTitle(configuration.SSID.replaceAll("\"", "")).setMessage(R.string.Wifi_connecting);
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        wifiConnector.setConfiguration(configuration);
        // The result arrives through this activity's onSuccess or onFailure.
        wifiConnector.connect(this);
    }

    public void removeSavedDevice(String name) {
        savedDevicesEditor.remove(name);
        // apply writes to disk in the background, while the in-memory preferences show the removal
        // at once.
        savedDevicesEditor.apply();
    }

    @Override
    public void onConnectStart(String ssid, String bssid) {
    }

    @Override
    public void onFailure(final String ssid, final String bssid, final int errorCode) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only errorCode 1 is handled. It becomes a wrong-password alert that replaces the
                // joining dialog and cancels GOT_UDP; other codes leave the joining dialog up
                // until GOT_UDP fires.
                if (errorCode == 1) {
                    handler.removeMessages(GOT_UDP);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder failedDialogBuilder = new AlertDialog.Builder(ListOfControllers.this, R.style.DialogTheme);

                    failedDialogBuilder.setTitle(currentSsid).setMessage(ListOfControllers.this.getString(R.string.check_password_is_wrong)).setPositiveButton(R.string.Go_to_wifi_list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Going to the Wi-Fi list forgets the phone's saved network and this
                            // saved device first.
                            WifiHelper.forgetSavedNetwork(getBaseContext(), ssid.replaceAll("\"", ""));
                            removeSavedDevice(currentSsid);
                            startActivity(new Intent(ListOfControllers.this, WifiList.class));
                        }
                    }).setNegativeButton(ListOfControllers.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    progressDialog = failedDialogBuilder.create();
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                }
            }
        });

    }

    @Override
    public void onSuccess(String ssid, final String bssid) {
        LogUtil.log("connect ok " + ssid + "=" + bssid);
        // Cancels GOT_UDP, resets both counters and empties WifiScanner's shared results. It then
        // connects with the BSSID as the MAC and the unquoted SSID as the name.
        handler.removeMessages(GOT_UDP);
        retryCount = 0;
        unreachableCount = 0;
        WifiScanner.scanResults.clear();
        LogUtil.log("connect 8");
        connectDevice(new BaseDevice(bssid, ssid.replaceAll("\"", "")));
    }
}
