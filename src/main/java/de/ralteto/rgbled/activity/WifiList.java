/*
 * Lists nearby Wi-Fi networks and works in one of two modes, chosen by the boolean intent extra
 * "existingNetwork". In setup mode, tapping a network connects the phone to it through
 * WifiConnector, whose onSuccess/onFailure callbacks lead to enterController or to retry dialogs;
 * devices found by the UDP scanner are shown first and open the controller list directly. In
 * existing-network mode, tapping a router sends its SSID and password to the current device.
 * networkObserver and the Handler's numbered messages then poll the device's join status, run
 * timeouts and give up after a retry budget. onResume registers the broadcast receiver and socket
 * observers and onPause removes them, while typed passwords are stored encoded in the "save_wifi"
 * preferences, keyed by the encoded SSID.
 */
package de.ralteto.rgbled.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import app.device.WifiHelper;

import cn.calvito.socketmodule.MyWifi;
import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.tcp.TcpClientRegistry;
import cn.calvito.socketmodule.udp.WifiScanner;

import com.google.android.material.textfield.TextInputLayout;
import com.syvara.wificonnhelperlib.utils.ConnectionCallback;
import com.syvara.wificonnhelperlib.utils.WifiConnector;
import com.syvara.wificonnhelperlib.utils.WifiManagerHelper;
import com.syvara.wificonnhelperlib.utils.connection.WifiBeanConn;

import de.ralteto.rgbled.adapters.WifiListAdapter;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.ActivityTracker;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;
import de.ralteto.rgbled.newmodule.EncodedStrings;
import de.ralteto.rgbled.newmodule.MessageParser;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.ToastUtils;
import de.ralteto.rgbled.newmodule.WifiSupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives phone Wi-Fi connection results through ConnectionCallback and location permission
 * results through the permission callback; both paths read and change the same mode flags and
 * handler messages.
 */
public class WifiList extends AppCompatActivity implements ConnectionCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Editor on the "saved_device" preferences; saveSsidInfo writes a comma-joined info string
     * under the network name and commits at once.
     */
    private SharedPreferences.Editor savedDeviceEditor;
    private ImageView refreshButton;
    /**
     * True in router-join mode, read once in onCreate; it hides the device's own networks, leaves
     * out UDP results and sends taps on the list to the device instead of connecting the phone.
     */
    private boolean isExistingNetwork;
    /**
     * Registered with SocketFacade for UDP events and for the device IP in onResume; onDestroy
     * sets it to null, and onSuccess/onFailure return early on null, so late connector callbacks
     * do nothing.
     */
    private Observer networkObserver;
    private TextView countText;
    private WifiManagerHelper wifiHelper;
    private WifiConnector wifiConnector;
    private Toolbar toolbar;
    private TextInputLayout passwordLayout;
    private EditText passwordEdit;
    private EditText ssidEdit;
    /**
     * Router name sent in every join command; showPasswordDialog and showAddSsidDialog set it, and
     * the poll loop, the router path and message 5 send it again.
     */
    private String ssid;
    /**
     * Password for the network the phone itself joins; it is cleared on every list tap and in
     * onFailure, so it is saved only when the current attempt used a typed password.
     */
    private String password;
    /**
     * Last password typed in a join or hidden-network dialog, sent to the device together with
     * ssid.
     */
    private String enteredPassword;
    private WifiBroadcastReceiver wifiReceiver;
    private Handler handler;
    private ListView wifiListView;
    private TextInputLayout savedPasswordLayout;
    private EditText savedPasswordEdit;
    /**
     * Single progress dialog built once in onCreate and reused for every attempt; callers rewrite
     * its title and message and switch outside-touch cancelling per case.
     */
    private AlertDialog connectingDialog;
    private TextView gpsTipText;
    private View gpsTipLayout;
    private View joinedNetworkLayout;
    private TextView joinedSsidText;
    private TextView networkIpText;
    /**
     * Network the user picked; it is used for dialog titles, as the password key in the broadcast
     * receiver and as the device name on a "success" socket event.
     */
    private String targetSsid;
    /**
     * Debounce stamp for CONNECTED broadcasts; see the receiver.
     */
    private long lastConnectTime;
    private long lastItemClickTime;
    /**
     * Set after the long-press delete sends its placeholder credentials; the next handshake reply
     * consumes it.
     */
    private boolean networkDeleted;
    /**
     * Poll counter for the join status loop; message 2 gives up once it exceeds maxRetries, that
     * is at 31 or more, and status flag "0" grows it by 10 once it passes 4, so a stalled join
     * ends after a few polls.
     */
    private int retryCount = 0;
    private int maxRetries = 30;
    /**
     * Counts consecutive status replies whose wifi flag is "5"; any other flag resets it, and the
     * third in a row is handled as a completed join.
     */
    private int wrongFlagCount = 0;
    /**
     * True while TCP reconnects after error codes 7 or 9 are running; it stops the poll at count 2
     * from resending the join and keeps a second 60 s timeout from being scheduled.
     */
    private boolean retrying = false;
    /**
     * Guards the error path so it starts only one phone reconnect to the device network; onSuccess
     * and onFailure clear it.
     */
    private boolean autoConnecting = false;
    /**
     * Set by onSuccess in existing mode once the phone is back on the device network; the error
     * path then only waits before the TCP reconnect instead of checking the SSID. Each join dialog
     * clears it.
     */
    private boolean connectingToController = false;

    /**
     * Registered anew in every onResume and unregistered in onPause; it rebuilds the list on new
     * scan results and finishes a manually added network once the phone reports it connected.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // Built the same way as in refreshWifiList, so both sources of updates show
                // identical lists.
                ArrayList arrayList = new ArrayList();
                List list = WifiList.this.wifiHelper.getUniqueScanResults();
                if (WifiList.this.isExistingNetwork) {
                    // Iterates a copy and removes from the original, so removals cannot shift the
                    // indices of the loop; entries named like the device or its joined router are
                    // dropped.
                    ArrayList arrayList2 = new ArrayList();
                    arrayList2.addAll(list);
                    for (int i = 0; i < arrayList2.size(); i++) {
                        ScanResult scanResult = (ScanResult) arrayList2.get(i);
                        if (WifiList.this.isCurrentNetwork(scanResult)) {
                            list.remove(scanResult);
                        }
                    }
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ScanResult scanResult2 = (ScanResult) it.next();
                        MyWifi wifiModule = new MyWifi();
                        wifiModule.setScanResult(scanResult2);
                        arrayList.add(wifiModule);
                    }
                } else {
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        ScanResult scanResult3 = (ScanResult) it2.next();
                        MyWifi wifiModule2 = new MyWifi();
                        wifiModule2.setScanResult(scanResult3);
                        arrayList.add(wifiModule2);
                    }
                    // UDP-found devices are inserted at index 0 so they appear above all platform
                    // scan results.
                    arrayList.addAll(0, WifiScanner.scanResults);
                }
                // The counter shows the total of both sources, for example 2 devices plus 7
                // networks shows 9.
                WifiList.this.countText.setText(arrayList.size() + "");
                WifiList.this.wifiListView.setAdapter(new WifiListAdapter(WifiList.this, arrayList));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only a CONNECTED state moves on; every other state is ignored.
                if (!networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    if (!WifiList.this.ensureLocationPermission()) {
                        return;
                    }
                    WifiManager wifiManager = (WifiManager) WifiList.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Connection info is read only while ActivityTracker reports the screen
                    // visible; otherwise it stays null and the broadcast is dropped.
                    WifiInfo connectionInfo = ActivityTracker.isVisible() ? wifiManager.getConnectionInfo() : null;
                    // pendingNetworkId is set only by the hidden-network path through addNetwork,
                    // so this branch finishes only that path; it waits for the supplicant to
                    // report COMPLETED.
                    if (connectionInfo != null && connectionInfo.getNetworkId() == WifiList.this.pendingNetworkId && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        TimeFormatUtil.toIpAddress(connectionInfo.getIpAddress());
                        long now = System.currentTimeMillis();
                        // Broadcasts that come less than 1000 ms after the previous one are
                        // skipped. Because the stamp is updated on every matching broadcast,
                        // events at 0, 600 and 1200 ms act only at 0.
                        if (now - WifiList.this.lastConnectTime > 1000) {
                            if (WifiList.this.password != null && WifiList.this.password.length() > 0) {
                                // The key is the encoded SSID without quotes and with line breaks
                                // removed, the same key the password dialogs use to prefill; only
                                // a non-empty typed password is stored.
                                WifiList.this.getSharedPreferences("save_wifi", MODE_PRIVATE).edit().putString(APP.instance2.keyStoreCipher.encode(WifiList.this.targetSsid.replaceAll("\"", "")).replaceAll("\n", ""), APP.instance2.keyStoreCipher.encode(WifiList.this.password)).commit();
                            }
                            WifiList.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only setup mode moves on to the controller list; in existing
                                    // mode the device join flow continues instead.
                                    if (!WifiList.this.isExistingNetwork) {
                                        WifiList.this.enterController();
                                    }
                                }
                            });
                        }
                        // Updated even for skipped broadcasts, so a steady stream keeps being
                        // suppressed until a 1 s gap.
                        WifiList.this.lastConnectTime = now;
                    }
                }
            }
        }
    }

    /**
     * Network id returned by WifiManager.addNetwork in the hidden-network dialog; -1 until that
     * path runs.
     */
    private int pendingNetworkId = -1;
    /**
     * True from sending a join command until success or failure; status replies are handled only
     * while it is set.
     */
    private boolean joining = false;
    private AlertDialog permissionDialog = null;
    /**
     * Keeps showLocationPermissionDialog from stacking a second dialog; it is cleared when the
     * dialog is dismissed or cancelled.
     */
    private boolean permissionDialogShowing = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PermissionChecker.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
            refreshWifiList();
            gpsTipLayout.setVisibility(View.GONE);
            getSharedPreferences("denied", MODE_PRIVATE).edit().putBoolean("denied", false).commit();
            if (this.permissionDialog != null && this.permissionDialog.isShowing()) {
                this.permissionDialog.dismiss();
                return;
            }
            return;
        }
        gpsTipLayout.setVisibility(View.VISIBLE);
        this.gpsTipText.setText(R.string.Deny_location_permissions);
        ToastUtils.showToast(getString(R.string.Deny_location_permissions));
        getSharedPreferences("denied", MODE_PRIVATE).edit().putBoolean("denied", true).commit();
        showLocationPermissionDialog(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_wifi_list);
        this.joinedNetworkLayout = findViewById(R.id.joined_network_layout);
        this.joinedSsidText = (TextView) findViewById(R.id.joined_network_ssid);
        this.networkIpText = (TextView) findViewById(R.id.network_ip_address);
        // Long press removes the router the device has joined, but only when the device reports a
        // non-empty wifi name.
        this.joinedNetworkLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (DayModeManager.getInstance().getInfo().getWifiName().length() <= 0) {
                    return true;
                }
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(WifiList.this, R.style.DialogTheme);
                deleteBuilder.setTitle(WifiList.this.getResources().getString(R.string.Delete));
                deleteBuilder.setMessage(R.string.delete_the_current_joined_network);
                deleteBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends the router-network command with the fixed strings shown and false,
                        // clears the labels, and sets networkDeleted so the next handshake reply
                        // finishes the removal.
                        DeviceCommands.sendRouterNetwork("SSID1234", "PASSWORD", false, DayModeManager.getInstance().getInfo());
                        WifiList.this.joinedSsidText.setText("");
                        WifiList.this.networkIpText.setText("");
                        WifiList.this.networkDeleted = true;
                    }
                });
                deleteBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                deleteBuilder.show();
                return true;
            }
        });
        this.gpsTipLayout = findViewById(R.id.ll_gps_tip);
        this.gpsTipText = (TextView) findViewById(R.id.txt_gps_tip);
        this.gpsTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the location tip opens the system location settings.
                WifiList.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        this.isExistingNetwork = getIntent().getBooleanExtra("existingNetwork", false);
        if (this.isExistingNetwork) {
            // Existing mode shows the add button and the joined-router panel; the IP label is
            // filled only when the name label is not empty.
            findViewById(R.id.add).setVisibility(View.VISIBLE);
            this.joining = false;
            this.joinedNetworkLayout.setVisibility(View.VISIBLE);
            this.joinedSsidText.setText(DayModeManager.getInstance().getInfo().getWifiName());
            this.networkIpText.setText(this.joinedSsidText.getText().toString().length() > 0 ? DayModeManager.getInstance().getInfo().getNetwordIP() : "");
        } else {
            this.joinedNetworkLayout.setVisibility(View.GONE);
            findViewById(R.id.add).setVisibility(View.GONE);
        }
        // Opened once here and kept, so saveSsidInfo can reuse the editor.
        this.savedDeviceEditor = getSharedPreferences("saved_device", MODE_PRIVATE).edit();
        this.wifiHelper = new WifiManagerHelper(this);
        this.wifiConnector = new WifiConnector(this);
        // 0: connect timeout, 1: stop refresh animation, 2: poll join status, 3: joined,
        // 4: wrong password, 5: joined via router, 6: join timeout
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // Only case 2 (when it gives up) and case 4 break out to the removeMessages(2)
                // after the switch; every other case returns, so pending polls survive them.
                switch (message.what) {
                    case 0:
                        // Connect timeout, scheduled 30 s after each phone connect attempt: the
                        // dialog stays open with a failure message and can now be closed by
                        // touching outside.
                        WifiList.this.connectingDialog.setCanceledOnTouchOutside(true);
                        WifiList.this.connectingDialog.setTitle(WifiList.this.targetSsid);
                        WifiList.this.connectingDialog.setMessage(WifiList.this.getString(R.string.Connect_failed));
                        return;
                    case 1:
                        WifiList.this.refreshButton.clearAnimation();
                        return;
                    case 2:
                        // Gives up once more than maxRetries polls have run: cancels the join
                        // timeout, resets the counter and flags, and tells the user; the break
                        // then removes any pending poll.
                        if (WifiList.this.retryCount > WifiList.this.maxRetries) {
                            WifiList.this.handler.removeMessages(6);
                            WifiList.this.retryCount = 0;
                            if (WifiList.this.connectingDialog != null && WifiList.this.connectingDialog.isShowing()) {
                                WifiList.this.connectingDialog.dismiss();
                            }
                            ToastUtils.showToast(WifiList.this.getString(R.string.join_failed));
                            WifiList.this.retrying = false;
                            WifiList.this.joining = false;
                            break;
                        }
                        // On exactly the second count, and only when no reconnect is running, the
                        // join command is sent again; every other poll sends a handshake, whose
                        // reply brings the next status step in the observer. Flag "0" replies step
                        // 0, 1, 2, so the poll at 2 resends the join.
                        if (WifiList.this.retryCount != 2 || WifiList.this.retrying) {
                            DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                        } else {
                            DeviceCommands.sendJoinRouter(WifiList.this.ssid.length(), WifiList.this.enteredPassword.length(), WifiList.this.ssid, WifiList.this.enteredPassword, DayModeManager.getInstance().getInfo());
                            WifiList.this.joining = true;
                        }
                        return;
                    case 3:
                        WifiList.this.handler.removeMessages(6);
                        WifiList.this.connectingDialog.dismiss();
                        // The device's name, ip and mac from the shared info are joined with
                        // commas and passed as the "info" extra.
                        String info = DayModeManager.getInstance().getInfo().getName() + "," + DayModeManager.getInstance().getInfo().getIp() + "," + DayModeManager.getInstance().getInfo().getMac();
                        Intent intent = new Intent(WifiList.this, ListOfControllers.class);
                        intent.putExtra("info", info);
                        WifiList.this.startActivity(intent);
                        WifiList.this.finish();
                        ToastUtils.showToast(WifiList.this.getString(R.string.join_success));
                        WifiList.this.joining = false;
                        return;
                    case 4:
                        // Wrong password, reached from status flag "2"; the break also removes
                        // pending polls.
                        WifiList.this.retryCount = 0;
                        if (WifiList.this.connectingDialog != null && WifiList.this.connectingDialog.isShowing()) {
                            WifiList.this.connectingDialog.dismiss();
                        }
                        ToastUtils.showToast(WifiList.this.getString(R.string.join_failed_by_wrong_password));
                        WifiList.this.joining = false;
                        break;
                    case 5:
                        // The device turned out to be on a router: the observer is removed first
                        // so replies during teardown are not handled, polls and timeout are
                        // cancelled, the join is sent once more, then the socket is closed and the
                        // controller list opened.
                        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), WifiList.this.networkObserver);
                        WifiList.this.handler.removeMessages(2);
                        WifiList.this.handler.removeMessages(6);
                        DeviceCommands.sendJoinRouter(WifiList.this.ssid.length(), WifiList.this.enteredPassword.length(), WifiList.this.ssid, WifiList.this.enteredPassword, DayModeManager.getInstance().getInfo());
                        WifiList.this.joining = true;
                        if (WifiList.this.connectingDialog != null && WifiList.this.connectingDialog.isShowing()) {
                            WifiList.this.connectingDialog.dismiss();
                        }
                        SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
                        WifiList.this.startActivity(new Intent(WifiList.this, ListOfControllers.class));
                        WifiList.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(WifiList.this.getString(R.string.Join_successfully_wait));
                            }
                        });
                        WifiList.this.finish();
                        return;
                    case 6:
                        // Overall 60 s join timeout set by the error path; it resets all join
                        // state so a new attempt starts clean.
                        if (WifiList.this.connectingDialog != null && WifiList.this.connectingDialog.isShowing()) {
                            WifiList.this.connectingDialog.dismiss();
                        }
                        ToastUtils.showToast(WifiList.this.getString(R.string.join_failed));
                        WifiList.this.joining = false;
                        WifiList.this.handler.removeMessages(2);
                        WifiList.this.retrying = false;
                        WifiList.this.retryCount = 0;
                        return;
                    default:
                        return;
                }
                WifiList.this.handler.removeMessages(2);
            }
        };
        // Built once and not closed by an outside touch; later paths show and hide this same
        // instance.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(R.string.Connecting);
        this.connectingDialog = builder.create();
        this.connectingDialog.setCanceledOnTouchOutside(false);
        this.wifiListView = (ListView) findViewById(R.id.lv_wifi);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_wifi);
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.title_Available_networks));
        }
        // Existing mode replaces the title set just above; both modes show the Up arrow, which
        // onOptionsItemSelected turns into back.
        if (this.isExistingNetwork) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.my_network));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.title_Available_networks));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        this.wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                long now = System.currentTimeMillis();
                // ignore clicks that follow within 800 ms
                if (now - WifiList.this.lastItemClickTime < 800) {
                    // The stamp moves even for ignored taps, so taps at 0, 500 and 1000 ms act
                    // only at 0, because each gap is under 800 ms.
                    WifiList.this.lastItemClickTime = now;
                    return;
                }
                WifiList.this.lastItemClickTime = now;
                // Cleared so that onSuccess stores a password only when this tap's path typed one.
                WifiList.this.password = "";
                MyWifi wifiModule = (MyWifi) adapterView.getItemAtPosition(position);
                if (WifiList.this.isExistingNetwork) {
                    // When the device is already on a router the tip dialog is shown and nothing
                    // else happens; otherwise the user enters the router password to send to the
                    // device.
                    if (!WifiList.this.showRouterTipIfNeeded()) {
                        WifiList.this.targetSsid = wifiModule.getScanResult().SSID;
                        WifiList.this.showPasswordDialog(wifiModule.getScanResult());
                    }
                } else if (wifiModule.getScanResult() == null) {
                    String info = wifiModule.SSID + "," + wifiModule.capabilities + "," + wifiModule.BSSID;
                    WifiList.this.saveSsidInfo(wifiModule.SSID, info);
                    Intent intent = new Intent(WifiList.this, ListOfControllers.class);
                    intent.putExtra("info", info);
                    WifiList.this.startActivity(intent);
                    WifiList.this.finish();
                } else {
                    final ScanResult scanResult = wifiModule.getScanResult();
                    WifiList.this.targetSsid = scanResult.SSID;
                    String currentSsid = WifiList.this.wifiHelper.getCurrentSsid(view.getContext());
                    // Already on the chosen network (compared case-insensitively), so no connect
                    // is needed.
                    if (WifiList.this.targetSsid.equalsIgnoreCase(currentSsid)) {
                        WifiList.this.enterController();
                        return;
                    }
                    // A saved configuration is reused directly: the 30 s timeout starts and the
                    // dialog is shown again with fresh text, so a dialog left from an earlier
                    // attempt does not keep its old title.
                    WifiConfiguration configuration = WifiList.this.wifiHelper.findConfiguration(WifiList.this.targetSsid);
                    if (configuration != null) {
                        WifiList.this.handler.removeMessages(0);
                        WifiList.this.handler.sendEmptyMessageDelayed(0, 30000);
                        WifiConnector wifiConnector = WifiList.this.wifiConnector;
                        wifiConnector.setConfiguration(configuration);
                        wifiConnector.connect(WifiList.this);
                        if (WifiList.this.connectingDialog.isShowing()) {
                            WifiList.this.connectingDialog.dismiss();
                        }
                        WifiList.this.connectingDialog.setCanceledOnTouchOutside(false);
                        WifiList.this.connectingDialog.setTitle(scanResult.SSID.replaceAll("\"", ""));
                        WifiList.this.connectingDialog.setMessage(WifiList.this.getString(R.string.Connecting));
                        WifiList.this.connectingDialog.show();
                        return;
                    } else if (WifiList.this.wifiHelper.isSecured(scanResult)) {
                        WifiList.this.showWifiPasswordDialog(scanResult);
                    } else {
                        String tipText = WifiList.this.getString(R.string.connect_tip);
                        AlertDialog.Builder tipBuilder = new AlertDialog.Builder(WifiList.this, R.style.DialogTheme);
                        tipBuilder.setTitle(WifiList.this.targetSsid);
                        tipBuilder.setMessage(tipText);
                        tipBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                WifiList.this.handler.removeMessages(0);
                                WifiList.this.handler.sendEmptyMessageDelayed(0, 30000);
                                WifiConnector wifiConnector = WifiList.this.wifiConnector;
                                wifiConnector.setWifiInfoProvider(new WifiBeanConn("", scanResult));
                                wifiConnector.connectToNetwork(WifiList.this);
                                if (!WifiList.this.connectingDialog.isShowing()) {
                                    WifiList.this.connectingDialog.setCanceledOnTouchOutside(false);
                                    WifiList.this.connectingDialog.setMessage(scanResult.SSID + " " + WifiList.this.getString(R.string.Connecting));
                                    WifiList.this.connectingDialog.show();
                                }
                            }
                        });
                        tipBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        tipBuilder.create().show();
                    }
                }
            }
        });
        this.refreshButton = (ImageView) findViewById(R.id.refresh);
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation loadAnimation = AnimationUtils.loadAnimation(WifiList.this.getBaseContext(), R.anim.rotate);
                loadAnimation.setInterpolator(new LinearInterpolator());
                loadAnimation.setFillAfter(true);
                WifiList.this.refreshButton.startAnimation(loadAnimation);
                // Any earlier stop message is removed first, so repeated taps keep the icon
                // spinning a full second after the last tap.
                WifiList.this.handler.removeMessages(1);
                WifiList.this.handler.sendEmptyMessageDelayed(1, 1000);
                WifiList.this.refreshWifiList();
            }
        });
        this.countText = (TextView) findViewById(R.id.show_num);
        // Receives SocketFacade events as a Map with an "event" key; UI work is posted with
        // runOnUiThread. "success" starts a handshake, "receive" carries device replies, "error"
        // and "end" handle connection loss.
        this.networkObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data instanceof Map) {
                    Map map = (Map) data;
                    String event = (String) map.get("event");
                    // A TCP connection succeeded: the reported ip and targetSsid become the
                    // device's ip and name before the first handshake is sent.
                    if ("success".equals(event)) {
                        APP.instance2.onMessage("wifi connect ");
                        DayModeManager.getInstance().getInfo().setIp((String) map.get("ip"));
                        DayModeManager.getInstance().getInfo().setName(WifiList.this.targetSsid);
                        DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                    } else if ("update_list".equals(event)) {
                        // New UDP results rebuild the list only in setup mode, with device entries
                        // first as in refreshWifiList.
                        if (WifiScanner.scanResults.size() > 0 && !WifiList.this.isExistingNetwork) {
                            WifiList.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList arrayList = new ArrayList();
                                    Iterator it = WifiList.this.wifiHelper.getUniqueScanResults().iterator();
                                    while (it.hasNext()) {
                                        ScanResult scanResult = (ScanResult) it.next();
                                        MyWifi wifiModule = new MyWifi();
                                        wifiModule.setScanResult(scanResult);
                                        arrayList.add(wifiModule);
                                    }
                                    arrayList.addAll(0, WifiScanner.scanResults);
                                    WifiList.this.countText.setText(arrayList.size() + "");
                                    WifiList.this.wifiListView.setAdapter(new WifiListAdapter(WifiList.this, arrayList));
                                }
                            });
                        }
                    } else if ("receive".equals(event)) {
                        byte[] bytes = (byte[]) map.get("msg");
                        // The reply text uses the platform default charset; MessageParser.dispatch
                        // runs before the checks below, which read the wifi flag from the shared
                        // device info.
                        String reply = new String(bytes);
                        MessageParser.dispatch(bytes);
                        boolean routerConnected = false;
                        // A handshake reply first serves a pending delete of the joined network.
                        // The flag is consumed here, so later replies take the join path while a
                        // join runs.
                        if (EncodedStrings.handshakeReply.equals(reply)) {
                            if (WifiList.this.networkDeleted) {
                                WifiList.this.networkDeleted = false;
                                // After a delete, a device on a router (its IP among UDP results
                                // and not the AP controller address) is disconnected and the list
                                // reopened; otherwise the flag is simply cleared.
                                if (WifiList.this.isRouterConnected()) {
                                    SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
                                    WifiList.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.showToast(WifiList.this.getString(R.string.modified_successfully));
                                            WifiList.this.startActivity(new Intent(WifiList.this.getBaseContext(), ListOfControllers.class));
                                        }
                                    });
                                    return;
                                }
                                return;
                            }
                            // The same router test as isRouterConnected, written inline.
                            int i = 0;
                            while (true) {
                                if (i >= WifiScanner.scanResults.size()) {
                                    break;
                                }
                                if (WifiScanner.scanResults.get(i).capabilities.equals(DayModeManager.getInstance().getInfo().getIp()) && !DayModeManager.getInstance().getInfo().getIp().equals(cn.calvito.socketmodule.HostAddresses.apController())) {
                                    routerConnected = true;
                                    break;
                                }
                                i++;
                            }
                            // On a router during a join the command is sent again and message 5
                            // finishes by leaving the screen; any other handshake reply is
                            // answered with another handshake.
                            if (routerConnected && WifiList.this.joining) {
                                DeviceCommands.sendJoinRouter(WifiList.this.ssid.length(), WifiList.this.enteredPassword.length(), WifiList.this.ssid, WifiList.this.enteredPassword, DayModeManager.getInstance().getInfo());
                                WifiList.this.joining = true;
                                WifiList.this.handler.sendEmptyMessage(5);
                                return;
                            }
                            DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                        } else if (reply.contains(EncodedStrings.wifiStatusReply) && WifiList.this.joining) {
                            // Flag "5": the third in a row disconnects and reports success after 3
                            // s through message 3; earlier ones count a retry and poll again after
                            // 2 s.
                            if (DayModeManager.getInstance().getInfo().getWifiFlag().equals("5")) {
                                WifiList.this.wrongFlagCount = WifiList.this.wrongFlagCount + 1;
                                if (WifiList.this.wrongFlagCount == 3) {
                                    SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), WifiList.this.networkObserver);
                                    SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
                                    WifiList.this.handler.removeMessages(2);
                                    WifiList.this.handler.sendEmptyMessageDelayed(3, 3000);
                                    return;
                                }
                                WifiList.this.retryCount = WifiList.this.retryCount + 1;
                                WifiList.this.handler.removeMessages(2);
                                WifiList.this.handler.sendEmptyMessageDelayed(2, 2000);
                            } else if (DayModeManager.getInstance().getInfo().getWifiFlag().equals("1")) {
                                WifiList.this.wrongFlagCount = 0;
                                WifiList.this.handler.removeMessages(2);
                                if (WifiList.this.retryCount < 2) {
                                    WifiList.this.retryCount = 3;
                                }
                                WifiList.this.handler.sendEmptyMessageDelayed(2, 2000);
                            } else if (DayModeManager.getInstance().getInfo().getWifiFlag().equals("3") || DayModeManager.getInstance().getInfo().getWifiFlag().equals("4")) {
                                WifiList.this.wrongFlagCount = 0;
                                WifiList.this.handler.removeMessages(2);
                                WifiList.this.handler.sendEmptyMessage(2);
                            } else if (DayModeManager.getInstance().getInfo().getWifiFlag().equals("2")) {
                                WifiList.this.wrongFlagCount = 0;
                                WifiList.this.handler.removeMessages(2);
                                WifiList.this.handler.sendEmptyMessage(4);
                            } else if (DayModeManager.getInstance().getInfo().getWifiFlag().equals("0")) {
                                WifiList.this.wrongFlagCount = 0;
                                if (WifiList.this.retryCount > 4) {
                                    WifiList.this.retryCount = WifiList.this.retryCount + 10;
                                } else {
                                    WifiList.this.retryCount = WifiList.this.retryCount + 1;
                                }
                                WifiList.this.handler.removeMessages(2);
                                WifiList.this.handler.sendEmptyMessageDelayed(2, 2000);
                            } else {
                                WifiList.this.wrongFlagCount = 0;
                                WifiList.this.retryCount = WifiList.this.retryCount + 1;
                                WifiList.this.handler.removeMessages(2);
                                WifiList.this.handler.sendEmptyMessageDelayed(2, 2000);
                            }
                        }
                    } else if (!event.equals("error")) {
                        // The device connection ended: the timeout is cancelled and, on the UI
                        // thread, the observers are removed, the socket closed and the controller
                        // list opened.
                        if ("end".equals(event)) {
                            APP.instance2.onMessage("wifi end ");
                            WifiList.this.handler.removeMessages(6);
                            WifiList.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (WifiList.this.connectingDialog != null && WifiList.this.connectingDialog.isShowing()) {
                                        WifiList.this.connectingDialog.dismiss();
                                    }
                                    ToastUtils.showToast(WifiList.this.getString(R.string.Connection_to_the_device_failed));
                                    SocketFacade.getInstance().removeUdpObserver(WifiList.this.networkObserver);
                                    SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), WifiList.this.networkObserver);
                                    SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
                                    WifiList.this.startActivity(new Intent(WifiList.this, ListOfControllers.class));
                                    WifiList.this.finish();
                                }
                            });
                        } else if ("udp_error".equals(event)) {
                        }
                    } else {
                        APP.instance2.onMessage("wifi error " + map.get("msg"));
                        // Polling stops while the error is handled; a missing code becomes -1 and
                        // so takes the failure branch.
                        WifiList.this.handler.removeMessages(2);
                        int code = map.get("code") != null ? ((Integer) map.get("code")).intValue() : -1;
                        // Codes 7 and 9 are retried only after polling has begun; any other error
                        // ends the attempt like "end".
                        if ((code == 7 || code == 9) && WifiList.this.retryCount > 0) {
                            // Only the first retried error schedules the 60 s overall timeout.
                            if (!WifiList.this.retrying) {
                                WifiList.this.handler.sendEmptyMessageDelayed(6, 60000);
                            }
                            // Recovery runs only when a TCP client for the device IP exists.
                            if (TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()) != null) {
                                WifiList.this.retrying = true;
                                // Waits 1 s on the calling thread while no network is active.
                                if (!WifiList.this.isNetworkConnected()) {
                                    SystemClock.sleep(1000);
                                }
                                // The error text is matched in lower case, and a route failure
                                // refreshes the list on the UI thread.
                                if (data.toString().toLowerCase().contains("no route to host")) {
                                    WifiList.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WifiList.this.refreshWifiList();
                                        }
                                    });
                                }
                                // After onSuccess put the phone back on the device network, wait 1
                                // s and reconnect the TCP client.
                                if (WifiList.this.connectingToController) {
                                    SystemClock.sleep(1000);
                                } else {
                                    String currentSsid = WifiList.this.wifiHelper.getCurrentSsid(WifiList.this.getBaseContext());
                                    // The phone is not on the device network: if that network is
                                    // visible and saved, reconnect the phone to it once after 2 s
                                    // and let onSuccess reconnect TCP; if it is visible but not
                                    // saved, stop; if it is not visible, wait 2 s and reconnect
                                    // TCP anyway.
                                    if (currentSsid == null || currentSsid.length() == 0 || !DayModeManager.getInstance().getInfo().getName().equalsIgnoreCase(currentSsid)) {
                                        if (WifiHelper.findScanResult(WifiList.this.getBaseContext(), DayModeManager.getInstance().getInfo().getName()) != null) {
                                            WifiConfiguration configuration = WifiList.this.wifiHelper.findConfiguration(DayModeManager.getInstance().getInfo().getName());
                                            if (configuration != null && !WifiList.this.autoConnecting) {
                                                WifiList.this.autoConnecting = true;
                                                SystemClock.sleep(2000);
                                                WifiConnector wifiConnector = WifiList.this.wifiConnector;
                                                wifiConnector.setConfiguration(configuration);
                                                wifiConnector.connect(WifiList.this);
                                                return;
                                            }
                                            return;
                                        }
                                        SystemClock.sleep(2000);
                                    } else if (!DayModeManager.getInstance().getInfo().getName().equalsIgnoreCase(currentSsid)) {
                                        return;
                                    }
                                }
                                // The outcome of this reconnect comes back as further observer
                                // events.
                                TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()).reconnect();
                            }
                        } else {
                            // Non-retried errors tear down exactly like "end".
                            WifiList.this.handler.removeMessages(6);
                            WifiList.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (WifiList.this.connectingDialog != null && WifiList.this.connectingDialog.isShowing()) {
                                        WifiList.this.connectingDialog.dismiss();
                                    }
                                    ToastUtils.showToast(WifiList.this.getString(R.string.Connection_to_the_device_failed));
                                    SocketFacade.getInstance().removeUdpObserver(WifiList.this.networkObserver);
                                    SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), WifiList.this.networkObserver);
                                    SocketFacade.getInstance().disconnectDevice(DayModeManager.getInstance().getInfo().getIp());
                                    WifiList.this.startActivity(new Intent(WifiList.this, ListOfControllers.class));
                                    WifiList.this.finish();
                                }
                            });
                        }
                    }
                }
            }
        };
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Existing mode adds a router by name for the device, unless the device is already
                // on a router; setup mode adds a hidden network for the phone.
                if (WifiList.this.isExistingNetwork) {
                    if (!WifiList.this.showRouterTipIfNeeded()) {
                        WifiList.this.showAddSsidDialog();
                    }
                } else {
                    WifiList.this.showAddHiddenNetworkDialog();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears every handler message so delayed timeouts and polls cannot touch the finished
        // screen; nulling the observer makes late connector callbacks return at once.
        super.onDestroy();
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        this.networkObserver = null;
        if (this.wifiConnector != null) {
            this.wifiConnector.unregisterReceiver();
        }
        if (this.permissionDialog != null && this.permissionDialog.isShowing()) {
            this.permissionDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the Up arrow is handled here; it behaves like the back key.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the observers are removed for the device IP as
        // it is now.
        unregisterReceiver(this.wifiReceiver);
        SocketFacade.getInstance().removeUdpObserver(this.networkObserver);
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), this.networkObserver);
        if (this.savedPasswordEdit != null) {
            // Typed passwords are masked again and the cursor put at the end; the visibility
            // toggle is switched off and on so it is reset along with the field.
            this.savedPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.savedPasswordEdit.setSelection(this.savedPasswordEdit.getText().toString().trim().length());
            if (this.savedPasswordLayout != null) {
                this.savedPasswordLayout.setPasswordVisibilityToggleEnabled(false);
                this.savedPasswordLayout.setPasswordVisibilityToggleEnabled(true);
            }
        }
        if (this.passwordEdit != null) {
            this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.passwordEdit.setSelection(this.passwordEdit.getText().toString().trim().length());
            if (this.passwordLayout != null) {
                this.passwordLayout.setPasswordVisibilityToggleEnabled(false);
                this.passwordLayout.setPasswordVisibilityToggleEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered each time for state and scan actions; the list refreshes
        // only when location permission is held.
        this.wifiHelper.enableWifi();
        this.wifiReceiver = new WifiBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(this.wifiReceiver, intentFilter);
        if (ensureLocationPermission()) {
            if (this.permissionDialog != null && this.permissionDialog.isShowing()) {
                this.permissionDialog.dismiss();
            }
            refreshWifiList();
        }
        SocketFacade.getInstance().addUdpObserver(this.networkObserver);
        SocketFacade.getInstance().addDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), this.networkObserver);
        // A resumed screen starts the poll counter from zero.
        this.retryCount = 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asks for location permission on every start if it is missing.
        checkLocationPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the connect timeout and hides the progress dialog while the screen is not
        // visible.
        this.handler.removeMessages(0);
        if (this.connectingDialog != null && this.connectingDialog.isShowing()) {
            this.connectingDialog.dismiss();
        }
    }

    @Override
    public void onConnectStart(String ssid, String bssid) {
    }

    @Override
    public void onFailure(final String ssid, final String bssid, final int errorCode) {
        // Ignored once onDestroy has run.
        if (this.networkObserver != null) {
            // Existing mode: the phone could not rejoin the device network, so all messages are
            // dropped and the screen gives way to the controller list.
            if (this.isExistingNetwork) {
                this.autoConnecting = false;
                this.connectingToController = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(WifiList.this.getString(R.string.join_failed));
                        WifiList.this.handler.removeCallbacksAndMessages(null);
                        WifiList.this.startActivity(new Intent(WifiList.this, ListOfControllers.class));
                        WifiList.this.finish();
                    }
                });
                return;
            }
            // Cleared so a later success for another network does not store this password.
            this.password = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Error code 1 is handled as a rejected password: the timeout stops and the
                    // saved network is forgotten or updated, with quotes stripped from the name.
                    if (errorCode == 1) {
                        WifiList.this.handler.removeMessages(0);
                        if (WifiList.this.connectingDialog != null && WifiList.this.connectingDialog.isShowing()) {
                            WifiList.this.connectingDialog.dismiss();
                        }
                        // Forget is tried first and update only if it returns false; an update
                        // result of 0 or more counts as success.
                        if (WifiHelper.forgetSavedNetwork(WifiList.this.getBaseContext(), ssid.replaceAll("\"", "")) || WifiHelper.updateSavedNetwork(WifiList.this.getBaseContext(), ssid.replaceAll("\"", "")) >= 0) {
                            List<ScanResult> list = WifiList.this.wifiHelper.getUniqueScanResults();
                            ScanResult scanResult = null;
                            Iterator<ScanResult> it = list.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                ScanResult next = it.next();
                                // The name may come quoted; without its quotes it must equal
                                // the entry's name.
                                if (ssid.replaceAll("\"", "").equals(next.SSID)) {
                                    scanResult = next;
                                    break;
                                }
                            }
                            // When the network is still in the scan the user is told and asked
                            // again: open networks get the confirm tip, secured ones the password
                            // dialog.
                            if (scanResult != null) {
                                ToastUtils.showToast(WifiList.this.targetSsid + WifiList.this.getString(R.string.Password_Error));
                                if (!WifiList.this.wifiHelper.isSecured(scanResult)) {
                                    final String tipText = WifiList.this.getString(R.string.connect_tip);
                                    final ScanResult scanResult2 = scanResult;
                                    AlertDialog.Builder tipBuilder = new AlertDialog.Builder(WifiList.this, R.style.DialogTheme);
                                    tipBuilder.setTitle(WifiList.this.targetSsid);
                                    tipBuilder.setMessage(tipText);
                                    tipBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            WifiList.this.handler.removeMessages(0);
                                            WifiList.this.handler.sendEmptyMessageDelayed(0, 30000);
                                            WifiConnector wifiConnector = WifiList.this.wifiConnector;
                                            wifiConnector.setWifiInfoProvider(new WifiBeanConn("", scanResult2));
                                            wifiConnector.connectToNetwork(WifiList.this);
                                            if (!WifiList.this.connectingDialog.isShowing()) {
                                                WifiList.this.connectingDialog.setCanceledOnTouchOutside(false);
                                                WifiList.this.connectingDialog.setMessage(scanResult2.SSID + WifiList.this.getString(R.string.Connecting));
                                                WifiList.this.connectingDialog.show();
                                            }
                                        }
                                    });
                                    tipBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    tipBuilder.create().show();
                                } else {
                                    WifiList.this.showWifiPasswordDialog(scanResult);
                                }
                            } else {
                                // Not in the scan: the progress dialog is reused as a closable
                                // error message.
                                WifiList.this.connectingDialog.setCanceledOnTouchOutside(true);
                                WifiList.this.connectingDialog.setMessage(WifiList.this.targetSsid + WifiList.this.getString(R.string.Password_Error));
                                WifiList.this.connectingDialog.show();
                            }
                        } else {
                            // Neither forget nor update worked, so the user is told the app cannot
                            // connect; OK only closes the dialog.
                            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(WifiList.this, R.style.DialogTheme);
                            errorBuilder.setMessage("\n" + WifiList.this.getString(R.string.canot_connect_wifi_by_app));
                            errorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            errorBuilder.create().show();
                        }
                    } else if (errorCode == -1) {
                        // Error code -1 removes the stored network for that name; other codes are
                        // ignored.
                        WifiList.this.wifiHelper.removeNetwork(ssid.replaceAll("\"", ""));
                    }
                }
            });
        }
    }

    /**
     * Builds a configuration for ssid and password: type 1 is open, 2 is WEP, 3 is WPA-PSK.
     * Only type 3 is used, by the hidden-network dialog. Names and keys are wrapped in quotes
     * because WifiConfiguration expects quoted ASCII strings.
     */
    public WifiConfiguration createWifiConfiguration(String ssid, String password, int type) {
        // Every bit set is cleared first, so only the flags chosen below for the type apply.
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.SSID = "\"" + ssid + "\"";
        if (type == 1) {
            wifiConfiguration.wepKeys[0] = "";
            wifiConfiguration.allowedKeyManagement.set(0);
            wifiConfiguration.wepTxKeyIndex = 0;
        }
        if (type == 2) {
            // Both secured types mark the network hidden, so it can be joined without appearing in
            // a scan.
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.wepKeys[0] = "\"" + password + "\"";
            wifiConfiguration.allowedAuthAlgorithms.set(1);
            wifiConfiguration.allowedGroupCiphers.set(3);
            wifiConfiguration.allowedGroupCiphers.set(2);
            wifiConfiguration.allowedGroupCiphers.set(0);
            wifiConfiguration.allowedGroupCiphers.set(1);
            wifiConfiguration.allowedKeyManagement.set(0);
            wifiConfiguration.wepTxKeyIndex = 0;
        }
        // Type 3 marks the entry with status 2 before it is passed to addNetwork.
        if (type == 3) {
            wifiConfiguration.preSharedKey = "\"" + password + "\"";
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedAuthAlgorithms.set(0);
            wifiConfiguration.allowedGroupCiphers.set(2);
            wifiConfiguration.allowedKeyManagement.set(1);
            wifiConfiguration.allowedPairwiseCiphers.set(1);
            wifiConfiguration.allowedGroupCiphers.set(3);
            wifiConfiguration.allowedPairwiseCiphers.set(2);
            wifiConfiguration.status = 2;
        }
        return wifiConfiguration;
    }

    @Override
    public void onSuccess(String ssid, String bssid) {
        // Ignored once onDestroy has run; the hidden-network dialog also calls this directly when
        // the phone is already on the entered network.
        if (this.networkObserver == null) {
            return;
        }
        // Existing mode: the phone is back on the device network, so the timeout stops,
        // connectingToController is set and after 1 s the TCP client for the device IP reconnects;
        // results arrive as observer events.
        if (this.isExistingNetwork) {
            this.handler.removeMessages(0);
            this.autoConnecting = false;
            this.connectingToController = true;
            SystemClock.sleep(1000);
            TcpClientRegistry.getInstance().clients.get(DayModeManager.getInstance().getInfo().getIp()).reconnect();
            return;
        }
        // Only a typed password is stored, under the same encoded key the password dialogs read.
        if (this.password != null && this.password.length() > 0) {
            String encodedSsid = APP.instance2.keyStoreCipher.encode(ssid.replaceAll("\"", ""));
            String encodedPassword = APP.instance2.keyStoreCipher.encode(this.password);
            getSharedPreferences("save_wifi", MODE_PRIVATE).edit().putString(encodedSsid.replaceAll("\n", ""), encodedPassword).commit();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WifiList.this.enterController();
            }
        });
    }

    private void showAddHiddenNetworkDialog() {
        // Cleared so the socket error path does not take the already-reconnected branch.
        this.connectingToController = false;
        View viewInflate = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_enter_ssid_pwd, null);
        this.passwordLayout = (TextInputLayout) viewInflate.findViewById(R.id.et_pwdLayout);
        this.ssidEdit = (EditText) viewInflate.findViewById(R.id.ssid);
        this.passwordEdit = (EditText) viewInflate.findViewById(R.id.et_pwd);
        // The encryption row is hidden and its spinner preset to the third item.
        viewInflate.findViewById(R.id.encryption_layout).setVisibility(View.GONE);
        Spinner spinner = (Spinner) viewInflate.findViewById(R.id.spinner_encryption);
        spinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"WPA", "WPA2", "WPA/WPA2"}));
        spinner.setSelection(2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(viewInflate);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The button listener is replaced after show, since the button exists only then; a failed
        // check therefore leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) WifiList.this.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(WifiList.this.ssidEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                inputMethodManager.hideSoftInputFromWindow(WifiList.this.passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String enteredSsid = WifiList.this.ssidEdit.getText().toString().trim();
                WifiList.this.enteredPassword = WifiList.this.passwordEdit.getText().toString().trim();
                // An empty name and any trimmed password under 8 characters, empty included, are
                // rejected with a toast.
                if (enteredSsid.length() == 0) {
                    ToastUtils.showToast(WifiList.this.getString(R.string.enter_ssid));
                    return;
                }
                if (WifiList.this.enteredPassword.length() < 8 && WifiList.this.enteredPassword.length() >= 0) {
                    ToastUtils.showToast(WifiList.this.getString(R.string.Password_needs_8));
                    return;
                }
                WifiInfo wifiInfo = WifiSupport.getWifiInfo(WifiList.this.getApplicationContext());
                ScanResult scanResult;
                // Already on that network (quotes stripped from the reported SSID), so success is
                // reported directly.
                if (wifiInfo != null && enteredSsid.equals(wifiInfo.getSSID().replaceAll("\"", ""))) {
                    dialog.dismiss();
                    WifiList.this.password = WifiList.this.enteredPassword;
                    WifiList.this.targetSsid = enteredSsid;
                    WifiList.this.onSuccess(enteredSsid, WifiList.this.enteredPassword);
                } else if ((scanResult = WifiHelper.findScanResult(WifiList.this.getBaseContext(), enteredSsid)) != null) {
                    dialog.dismiss();
                    WifiList.this.password = WifiList.this.enteredPassword;
                    WifiList.this.targetSsid = enteredSsid;
                    WifiList.this.connectToScanResult(scanResult, WifiList.this.enteredPassword);
                } else {
                    // An unseen network is added as a hidden WPA entry and enabled; the receiver
                    // finishes the join when the connected network id equals pendingNetworkId, or
                    // message 0 reports failure after 30 s.
                    WifiConfiguration configuration = WifiList.this.createWifiConfiguration(enteredSsid, WifiList.this.enteredPassword, 3);
                    WifiManager wifiManager = (WifiManager) WifiList.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiList.this.pendingNetworkId = wifiManager.addNetwork(configuration);
                    wifiManager.enableNetwork(WifiList.this.pendingNetworkId, true);
                    WifiList.this.handler.removeMessages(0);
                    WifiList.this.handler.sendEmptyMessageDelayed(0, 30000);
                    WifiList.this.password = WifiList.this.enteredPassword;
                    WifiList.this.targetSsid = enteredSsid;
                    dialog.dismiss();
                    if (!WifiList.this.connectingDialog.isShowing()) {
                        WifiList.this.connectingDialog.setCanceledOnTouchOutside(false);
                        WifiList.this.connectingDialog.setTitle(enteredSsid);
                        WifiList.this.connectingDialog.setMessage(WifiList.this.getString(R.string.Connecting));
                        WifiList.this.connectingDialog.show();
                    }
                }
            }
        });
    }

    private void showAddSsidDialog() {
        // Existing mode: sends a typed router name and password to the device.
        this.connectingToController = false;
        View viewInflate = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_enter_ssid_pwd, null);
        this.passwordLayout = (TextInputLayout) viewInflate.findViewById(R.id.et_pwdLayout);
        this.ssidEdit = (EditText) viewInflate.findViewById(R.id.ssid);
        this.passwordEdit = (EditText) viewInflate.findViewById(R.id.et_pwd);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(viewInflate);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) WifiList.this.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(WifiList.this.ssidEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                inputMethodManager.hideSoftInputFromWindow(WifiList.this.passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String enteredSsid = WifiList.this.ssidEdit.getText().toString().trim();
                WifiList.this.enteredPassword = WifiList.this.passwordEdit.getText().toString().trim();
                if (enteredSsid.length() == 0) {
                    ToastUtils.showToast(WifiList.this.getString(R.string.enter_ssid));
                } else if (WifiList.this.enteredPassword.length() >= 8 || WifiList.this.enteredPassword.length() < 0) {
                    WifiList.this.ssid = enteredSsid;
                    DeviceCommands.sendJoinRouter(WifiList.this.ssid.length(), WifiList.this.enteredPassword.length(), WifiList.this.ssid, WifiList.this.enteredPassword, DayModeManager.getInstance().getInfo());
                    WifiList.this.joining = true;
                    dialog.dismiss();
                    if (!WifiList.this.connectingDialog.isShowing()) {
                        WifiList.this.connectingDialog.setCanceledOnTouchOutside(false);
                        WifiList.this.connectingDialog.setMessage(WifiList.this.getString(R.string._Join_) + enteredSsid + "  ...");
                        WifiList.this.connectingDialog.show();
                    }
                } else {
                    ToastUtils.showToast(WifiList.this.getString(R.string.Password_needs_8));
                }
            }
        });
    }

    private void connectToScanResult(ScanResult scanResult, String password) {
        // The 30 s connect timeout is restarted before each attempt so only the newest one can
        // fire.
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, 30000);
        this.password = password;
        WifiConnector wifiConnector = this.wifiConnector;
        wifiConnector.setWifiInfoProvider(new WifiBeanConn(password, scanResult));
        wifiConnector.connectToNetwork(this);
        if (!this.connectingDialog.isShowing()) {
            this.connectingDialog.setCanceledOnTouchOutside(false);
            this.connectingDialog.setTitle(scanResult.SSID);
            this.connectingDialog.setMessage(getString(R.string.Connecting));
            this.connectingDialog.show();
        }
    }

    private boolean isCurrentNetwork(ScanResult scanResult) {
        // Compares the name without quotes with both the device name and the device's wifi name; a
        // null SSID never matches.
        return (scanResult.SSID != null && scanResult.SSID.replaceAll("\"", "").equals(DayModeManager.getInstance().getInfo().getName())) || (scanResult.SSID != null && scanResult.SSID.replaceAll("\"", "").equals(DayModeManager.getInstance().getInfo().getWifiName()));
    }

    private void showWifiPasswordDialog(final ScanResult scanResult) {
        String quotedSsid = "\"" + scanResult.SSID + "\"";
        View viewInflate = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_enter_pwd, null);
        this.savedPasswordLayout = (TextInputLayout) viewInflate.findViewById(R.id.et_pwdLayout);
        this.savedPasswordEdit = (EditText) viewInflate.findViewById(R.id.et_pwd);
        final String plainSsid = quotedSsid.replaceAll("\"", "");
        // Builds the same key as the save paths; "-1" marks a missing entry, and a stored value is
        // decoded and prefilled with the cursor at its end.
        String savedKey = APP.instance2.keyStoreCipher.encode(plainSsid.replaceAll("\"", "")).replaceAll("\n", "");
        String storedPassword = getSharedPreferences("save_wifi", MODE_PRIVATE).getString(savedKey, "-1");
        if (!storedPassword.equals("-1")) {
            String decodedPassword = APP.instance2.keyStoreCipher.decode(storedPassword);
            this.savedPasswordEdit.setText(decodedPassword);
            this.savedPasswordEdit.setSelection(decodedPassword.length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(viewInflate);
        getString(R.string.Password);
        builder.setTitle(plainSsid);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 30 s timeout is rescheduled on every OK tap, before the length check.
                WifiList.this.handler.removeMessages(0);
                WifiList.this.handler.sendEmptyMessageDelayed(0, 30000);
                InputMethodManager inputMethodManager = (InputMethodManager) WifiList.this.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(WifiList.this.savedPasswordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String typedPassword = WifiList.this.savedPasswordEdit.getText().toString().trim();
                if (typedPassword.length() < 8 && typedPassword.length() >= 0) {
                    ToastUtils.showToast(WifiList.this.getString(R.string.Password_needs_8));
                    return;
                }
                dialog.dismiss();
                // Remembered so onSuccess stores it under this network's key.
                WifiList.this.password = typedPassword;
                WifiConnector wifiConnector = WifiList.this.wifiConnector;
                wifiConnector.setWifiInfoProvider(new WifiBeanConn(typedPassword, scanResult));
                wifiConnector.connectToNetwork(WifiList.this);
                if (!WifiList.this.connectingDialog.isShowing()) {
                    WifiList.this.connectingDialog.setCanceledOnTouchOutside(false);
                    WifiList.this.connectingDialog.setTitle(scanResult.SSID);
                    WifiList.this.connectingDialog.setMessage(WifiList.this.getString(R.string.Connecting));
                    WifiList.this.connectingDialog.show();
                }
            }
        });
    }

    private void showPasswordDialog(final ScanResult scanResult) {
        // Existing mode: asks for the router password to send to the device, prefilled from the
        // saved entry.
        this.connectingToController = false;
        String quotedSsid = "\"" + scanResult.SSID + "\"";
        View viewInflate = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_enter_pwd, null);
        this.passwordLayout = (TextInputLayout) viewInflate.findViewById(R.id.et_pwdLayout);
        this.passwordEdit = (EditText) viewInflate.findViewById(R.id.et_pwd);
        // The ssid field set here is what later poll and router steps send again.
        this.ssid = quotedSsid.replaceAll("\"", "");
        String savedKey = APP.instance2.keyStoreCipher.encode(this.ssid).replaceAll("\n", "");
        String storedPassword = getSharedPreferences("save_wifi", MODE_PRIVATE).getString(savedKey, "-1");
        if (!storedPassword.equals("-1")) {
            String decodedPassword = APP.instance2.keyStoreCipher.decode(storedPassword);
            this.passwordEdit.setText(decodedPassword);
            this.passwordEdit.setSelection(decodedPassword.length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(viewInflate);
        getString(R.string.Password);
        builder.setTitle(this.ssid);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((InputMethodManager) WifiList.this.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(WifiList.this.passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                WifiList.this.enteredPassword = WifiList.this.passwordEdit.getText().toString().trim();
                if (WifiList.this.enteredPassword.length() < 8 && WifiList.this.enteredPassword.length() >= 0) {
                    ToastUtils.showToast(WifiList.this.getString(R.string.Password_needs_8));
                    return;
                }
                // The join command carries both lengths and values; joining set to true lets the
                // observer act on the status replies.
                DeviceCommands.sendJoinRouter(WifiList.this.ssid.length(), WifiList.this.enteredPassword.length(), WifiList.this.ssid, WifiList.this.enteredPassword, DayModeManager.getInstance().getInfo());
                WifiList.this.joining = true;
                dialog.dismiss();
                if (!WifiList.this.connectingDialog.isShowing()) {
                    WifiList.this.connectingDialog.setCanceledOnTouchOutside(false);
                    WifiList.this.connectingDialog.setMessage(WifiList.this.getString(R.string._Join_) + scanResult.SSID + "  ...");
                    WifiList.this.connectingDialog.show();
                }
            }
        });
    }

    private void requestLocationPermission() {
        // Asking directly is allowed when a rationale should be shown or when no earlier denial is
        // stored; otherwise the dialog's OK leads to the app settings.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || !getSharedPreferences("denied", MODE_PRIVATE).getBoolean("denied", false)) {
            showLocationPermissionDialog(true);
        } else {
            showLocationPermissionDialog(false);
        }
    }

    private void showLocationPermissionDialog(final boolean canRequest) {
        // Only one such dialog at a time; Cancel finishes the screen, and the dialog cannot be
        // cancelled any other way.
        if (!this.permissionDialogShowing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.jbl_logo);
            builder.setView(R.layout.dialog_tip_location_permission);
            builder.setMessage(R.string.location_permission_dialog_tip);
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    WifiList.this.permissionDialogShowing = false;
                    WifiList.this.finish();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
            this.permissionDialogShowing = true;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asking sends request code 1 and the answer arrives in
                    // onRequestPermissionsResult; otherwise OK opens app settings while permission
                    // is still missing, or refreshes once it is granted.
                    if (canRequest) {
                        ActivityCompat.requestPermissions(WifiList.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        dialog.dismiss();
                        WifiList.this.permissionDialogShowing = false;
                    } else if (!WifiList.this.ensureLocationPermission()) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", WifiList.this.getPackageName(), null));
                        WifiList.this.startActivity(intent);
                    } else {
                        dialog.dismiss();
                        WifiList.this.permissionDialogShowing = false;
                        WifiList.this.refreshWifiList();
                    }
                }
            });
            this.permissionDialog = dialog;
        }
    }

    private boolean isRouterConnected() {
        // True only when some UDP result's capabilities equals the device IP and that IP is not
        // the AP controller address.
        boolean ipInScan = false;
        int i = 0;
        while (true) {
            if (i >= WifiScanner.scanResults.size()) {
                break;
            } else if (WifiScanner.scanResults.get(i).capabilities.equals(DayModeManager.getInstance().getInfo().getIp())) {
                ipInScan = true;
                break;
            } else {
                i++;
            }
        }
        if (!ipInScan || DayModeManager.getInstance().getInfo().getIp().equals(cn.calvito.socketmodule.HostAddresses.apController())) {
            return false;
        }
        return true;
    }

    private boolean showRouterTipIfNeeded() {
        // Runs the same test as isRouterConnected; when it holds, a tip that must be acknowledged
        // is shown and true tells callers to stop.
        boolean ipInScan = true;
        int i = 0;
        while (true) {
            if (i >= WifiScanner.scanResults.size()) {
                ipInScan = false;
                break;
            } else if (WifiScanner.scanResults.get(i).capabilities.equals(DayModeManager.getInstance().getInfo().getIp())) {
                break;
            } else {
                i++;
            }
        }
        if (!ipInScan || DayModeManager.getInstance().getInfo().getIp().equals(cn.calvito.socketmodule.HostAddresses.apController())) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage("\n" + getString(R.string.add_luyou_tip));
        builder.setPositiveButton(R.string.I_see, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    private boolean isNetworkConnected() {
        // True only when an active network exists and reports connected.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void refreshWifiList() {
        // Wi-Fi is enabled first, and a toast tells the user if it stays off.
        this.wifiHelper.enableWifi();
        if (!this.wifiHelper.isWifiEnabled()) {
            ToastUtils.showToast(getString(R.string.WLAN_is_closed));
        }
        // The UDP scan always starts, while a platform scan is requested only when visible; the
        // results read below may be from an earlier scan, and newer ones come through the
        // broadcast receiver.
        WifiScanner.startScan();
        if (ActivityTracker.isVisible()) {
            this.wifiHelper.scan();
        }
        ArrayList arrayList = new ArrayList();
        List<ScanResult> listUniqueScanResults = this.wifiHelper.getUniqueScanResults();
        // An empty scan with Wi-Fi on and location off shows the GPS tip.
        if (this.wifiHelper.isWifiEnabled() && listUniqueScanResults != null && listUniqueScanResults.size() == 0 && !isLocationEnabled()) {
            this.gpsTipLayout.setVisibility(View.VISIBLE);
            this.gpsTipText.setText(R.string.The_GPS_function_is_off);
        }
        if (this.isExistingNetwork) {
            ArrayList arrayList2 = new ArrayList();
            arrayList2.addAll(listUniqueScanResults);
            for (int i = 0; i < arrayList2.size(); i++) {
                ScanResult scanResult = (ScanResult) arrayList2.get(i);
                if (isCurrentNetwork(scanResult)) {
                    listUniqueScanResults.remove(scanResult);
                }
            }
            Iterator<ScanResult> it = listUniqueScanResults.iterator();
            while (it.hasNext()) {
                ScanResult next = it.next();
                MyWifi wifiModule = new MyWifi();
                wifiModule.setScanResult(next);
                arrayList.add(wifiModule);
            }
        } else {
            Iterator<ScanResult> it2 = listUniqueScanResults.iterator();
            while (it2.hasNext()) {
                ScanResult next2 = it2.next();
                MyWifi wifiModule2 = new MyWifi();
                wifiModule2.setScanResult(next2);
                arrayList.add(wifiModule2);
            }
            arrayList.addAll(0, WifiScanner.scanResults);
        }
        this.countText.setText(arrayList.size() + "");
        this.wifiListView.setAdapter(new WifiListAdapter(this, arrayList));
    }

    private boolean ensureLocationPermission() {
        // Updates the tip to match and returns whether fine location is granted, without asking
        // for it.
        if (PermissionChecker.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            this.gpsTipLayout.setVisibility(View.VISIBLE);
            this.gpsTipText.setText(R.string.Deny_location_permissions);
            return false;
        }
        this.gpsTipLayout.setVisibility(View.GONE);
        return true;
    }

    private void enterController() {
        WifiInfo wifiInfo = WifiSupport.getWifiInfo(getApplicationContext());
        if (wifiInfo == null) {
            if (this.connectingDialog.isShowing()) {
                this.connectingDialog.dismiss();
            }
            this.handler.removeCallbacksAndMessages(null);
            ToastUtils.showToast(getString(R.string.please_try_again));
            return;
        }
        String ipAddress = TimeFormatUtil.toIpAddress(wifiInfo.getIpAddress());
        if (!ipAddress.contains("0.0.0.0")) {
            if (this.connectingDialog.isShowing()) {
                this.connectingDialog.dismiss();
            }
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
            String info = ssid.substring(1, ssid.length() - 1) + "," + ipAddress + "," + bssid;
            saveSsidInfo(ssid.substring(1, ssid.length() - 1), info);
            startActivity(new Intent(this, ListOfControllers.class));
            finish();
            return;
        }
        this.handler.removeCallbacksAndMessages(null);
        if (this.connectingDialog.isShowing()) {
            this.connectingDialog.dismiss();
        }
        ToastUtils.showToast(getString(R.string.please_try_again));
    }

    private void checkLocationPermission() {
        // Same test as ensureLocationPermission, but it also starts the request flow when
        // permission is missing.
        if (PermissionChecker.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            this.gpsTipLayout.setVisibility(View.VISIBLE);
            this.gpsTipText.setText(R.string.Deny_location_permissions);
            requestLocationPermission();
            return;
        }
        this.gpsTipLayout.setVisibility(View.GONE);
    }

    private boolean isLocationEnabled() {
        // Before KitKat the allowed providers list must be non-empty; later the location mode must
        // not be off, and a missing setting counts as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return !TextUtils.isEmpty(Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
        try {
            if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF) {
                return true;
            }
            return false;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void saveSsidInfo(String ssid, String info) {
        // commit writes synchronously, so the entry is stored before the caller opens the next
        // screen.
        this.savedDeviceEditor.putString(ssid, info);
        this.savedDeviceEditor.commit();
    }
}
