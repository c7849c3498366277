/*
 * Lists Wi-Fi entries taken from the socket module's scan results, plus the phone's current
 * connection when its IP string contains HostAddresses.apNetwork(), and opens ListOfControllers
 * for a tapped entry after saving its details. Fine location permission and the system location
 * setting gate the screen: onCreate registers a receiver for location changes and checks the
 * permission, and onResume starts a two-second refresh loop only when the permission is held.
 * onPause stops that loop and detaches the UDP observer that onResume attaches, so scan updates
 * are applied only while the activity is in the foreground. A denied request is stored in the
 * "denied" preferences so the permission dialog can later offer the app settings page instead of
 * asking again.
 */
package de.ralteto.rgbled.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import cn.calvito.socketmodule.MyWifi;
import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.udp.WifiScanner;

import de.ralteto.rgbled.adapters.WifiListAdapter;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.ActivityTracker;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class JBLdeviceListAct extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private ListView wifiListView;
    private WifiListAdapter wifiAdapter;
    /**
     * Time in milliseconds of the last list tap, used to drop taps less than 800 ms apart.
     */
    private long lastClickTime;
    private TextView wifiTipText;
    private Toolbar toolbar;
    /**
     * At most one permission dialog is tracked here; showLocationPermissionDialog returns early
     * while it is showing, and onResume, onDestroy and a granted result dismiss it.
     */
    private AlertDialog alertDialog;
    private View gpsTipLayout;
    private TextView gpsTipText;
    /**
     * Created in onCreate, added to SocketFacade's UDP observers in onResume and removed in
     * onPause.
     */
    private Observer wifiObserver;
    /**
     * Editor on the "saved_device" preferences, where each device string is stored under its SSID.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Message 0 refreshes the list and posts itself again after 2000 ms, forming a loop that runs
     * until removeMessages(0) is called.
     */
    private Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    refreshWifiList();
                    // onResume removes pending 0 messages before sending a new one, so resuming
                    // does not queue a second loop.
                    sendEmptyMessageDelayed(0, 2000);
            }
        }
    };
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is updated while ActivityTracker.isVisible() reports false; onResume checks
            // the location state again on return.
            if (!ActivityTracker.isVisible()) {
                return;
            }
            if (!TextUtils.isEmpty(intent.getAction())) {
                if (intent.getAction().equalsIgnoreCase(LocationManager.MODE_CHANGED_ACTION)
                        || intent.getAction().equalsIgnoreCase(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    if (isLocationEnabled()) {
                        gpsTipLayout.setVisibility(View.GONE);
                    } else {
                        gpsTipLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * commit writes synchronously, and a later save for the same SSID replaces the earlier string.
     */
    public void saveDeviceInfo(String ssid,String deviceInfo){
        prefsEditor.putString(ssid,deviceInfo);
        prefsEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jbl_device_list);
        prefsEditor = getSharedPreferences("saved_device",Context.MODE_PRIVATE).edit();
        gpsTipLayout = findViewById(R.id.ll_gps_tip);
        gpsTipText = (TextView) findViewById(R.id.txt_gps_tip);
        // Tapping the tip opens the system location settings; onResume checks the state again when
        // the user comes back.
        gpsTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        wifiTipText =(TextView)findViewById(R.id.wifi_tip);
        // Only the wifi_tip_color part of wifi_tip is underlined, blue and clickable; its click
        // opens Wi-Fi settings.
        String strWifi = getString(R.string.wifi_tip);
        String strColor= getString(R.string.wifi_tip_color);
        // wifi_tip must contain wifi_tip_color, or spanStart is -1 and setSpan throws. For example,
        // "Tap here to open" with "here" gives spanStart=4, spanEnd=8.
        int spanStart=strWifi.indexOf(strColor);
        int spanEnd =spanStart+strColor.length();
        SpannableStringBuilder style=new SpannableStringBuilder(strWifi);
        style.setSpan(new UnderlineSpan(),spanStart,spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(Color.BLUE),spanStart,spanEnd,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan=new ClickableSpan(){
            @Override
            //重写onClick()方法
            public void onClick(View widget) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        };
        style.setSpan(clickableSpan,spanStart,spanEnd,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        wifiTipText.setMovementMethod(LinkMovementMethod.getInstance());
        wifiTipText.setText(style);
        wifiListView = (ListView) findViewById(R.id.lv_wifi);
        // Starts empty; refreshWifiList and wifiObserver replace its contents through setWifiList.
        wifiAdapter = new WifiListAdapter(this, new ArrayList<MyWifi>());
        wifiListView.setAdapter(wifiAdapter);
        toolbar=(Toolbar)findViewById(R.id.toolbar_wifi);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(getString(R.string.addjbldevice));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long clickTime = System.currentTimeMillis();
                // lastClickTime moves forward even for a dropped tap, so a fast series keeps being
                // ignored: taps at 0, 500 and 1100 ms drop the second (500 < 800) and the third
                // (1100 - 500 = 600).
                if (clickTime - lastClickTime < 800) {
                    lastClickTime = clickTime;
                    return;
                }
                lastClickTime = clickTime;
                MyWifi wifi = (MyWifi) parent.getItemAtPosition(position);
                // Only entries whose getScanResult() is null are opened; a tap on any other entry
                // does nothing.
                if(wifi.getScanResult() == null){
                    String controllerDeviceInfo = wifi.SSID+","+wifi.capabilities+","+wifi.BSSID;
                    saveDeviceInfo(wifi.SSID,controllerDeviceInfo);
                    Intent intent=new Intent(JBLdeviceListAct.this,ListOfControllers.class);
                    intent.putExtra("info",controllerDeviceInfo);
                    startActivity(intent);
                    // finish takes this screen off the back stack, so Back from ListOfControllers
                    // does not return here.
                    finish();
                }
            }
        });

        wifiObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Only a Map with event "update_list" and a non-empty WifiScanner.scanResults
                // changes the list; an empty scan leaves the current list shown.
                if (arg instanceof Map) {
                    Map map = (Map) arg;
                    String event = (String) map.get("event");
                    if ("update_list".equals(event)) {
                        if (WifiScanner.scanResults.size() > 0) {
                            // The adapter drives a view, so the new list is applied on the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<MyWifi> unEspWifis = new ArrayList<>();
                                    List<ScanResult> results = new ArrayList<>();
                                    for (ScanResult scanResult : results) {
                                        MyWifi unEspWifi = new MyWifi();
                                        unEspWifi.setScanResult(scanResult);
                                        unEspWifis.add(unEspWifi);
                                    }
                                    // Same list as refreshWifiList builds, but no new scan is
                                    // started here.
                                    unEspWifis.addAll(0, WifiScanner.scanResults);
                                    MyWifi currentWifi = getCurrentWifi();
                                    // The duplicate check uses List.contains, so it depends on
                                    // MyWifi.equals.
                                    if (currentWifi != null && !unEspWifis.contains(currentWifi)) {
                                        unEspWifis.add(currentWifi);//如果连的wifi是 配网的  但是扫描不到 就添加进去显示
                                    }
                                    wifiAdapter.setWifiList(unEspWifis);
                                }
                            });
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Unregistered in onDestroy, so the receiver lives for the whole activity, not only the
        // foreground.
        registerReceiver(locationReceiver, intentFilter);
        // May show the permission dialog right at creation.
        checkLocationPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wifiObserver = null;
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(locationReceiver);
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        // The toolbar's up arrow behaves like Back.
        if (id==android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh loop so no scans are started in the background.
        refreshHandler.removeMessages(0);
        SocketFacade.getInstance().removeUdpObserver(wifiObserver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission is checked directly instead of reading grantResults, so requestCode and
        // the arrays are not used.
        if (PermissionChecker.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            refreshWifiList();
            gpsTipLayout.setVisibility(View.GONE);
            // Clearing the flag makes a later requestLocationPermission ask with the system prompt
            // again.
            getSharedPreferences("denied", Context.MODE_PRIVATE).edit().putBoolean("denied", false).commit();
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        } else {
            // requestLocationPermission reads this flag to choose the settings-page dialog when no
            // rationale is due.
            getSharedPreferences("denied", Context.MODE_PRIVATE).edit().putBoolean("denied", true).commit();
            gpsTipLayout.setVisibility(View.VISIBLE);
            gpsTipText.setText(R.string.Deny_location_permissions);
            ToastUtils.showToast(getString(R.string.Deny_location_permissions));
            // A true rationale means the system prompt can still appear, so OK requests again;
            // false makes OK open the app settings.
            showLocationPermissionDialog(ActivityCompat.shouldShowRequestPermissionRationale(JBLdeviceListAct.this, Manifest.permission.ACCESS_FINE_LOCATION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached before the refresh loop starts, so scan updates from the first refresh are
        // caught.
        SocketFacade.getInstance().addUdpObserver(wifiObserver);
        refreshHandler.removeMessages(0);
        // hasLocationPermission also shows or hides the tip as a side effect.
        if (hasLocationPermission()) {
            refreshHandler.sendEmptyMessage(0);
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        // This only shows the tip; hiding it when location is on is left to hasLocationPermission
        // and locationReceiver.
        if (!isLocationEnabled()) {
            gpsTipLayout.setVisibility(View.VISIBLE);
            gpsTipText.setText(R.string.The_GPS_function_is_off);
        }
    }

    private void requestLocationPermission() {
        // Example: after a denial with "don't ask again", the rationale is false and "denied" is
        // true, so the dialog offers the app settings; on a first request both are false and the
        // system prompt is used.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (showRationale) {//点了  但是没勾选
            showLocationPermissionDialog(true);
        } else {
            boolean isDenied = getSharedPreferences("denied", Context.MODE_PRIVATE).getBoolean("denied", false);
            if (isDenied) {//禁止才显示出设置
                showLocationPermissionDialog(false);
            } else {//第一次 申请
                showLocationPermissionDialog(true);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Cancel closes the activity as well as the dialog, so the screen cannot be used without the
     * permission.
     */
    private void showLocationPermissionDialog(boolean isOKClick) {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.jbl_logo);
        builder.setView(R.layout.dialog_tip_location_permission);
        builder.setMessage(R.string.location_permission_dialog_tip);
        // The real positive listener is set after show, because getButton returns the button only
        // once the dialog is shown; such a listener does not auto-dismiss, which keeps the dialog
        // open in the settings branch.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        alertDialog = builder.create();
        // Back and outside taps cannot dismiss it, so the user must choose OK or Cancel.
        alertDialog.setCancelable(false);
        alertDialog.show();

        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOKClick) {
                    // Request code 1 is not checked in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(JBLdeviceListAct.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                    alertDialog.dismiss();
                } else {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Same checks as hasLocationPermission, but it also asks for the permission when it is
     * missing.
     */
    private boolean checkLocationPermission() {
        boolean hasPermission = true;
        if (PermissionChecker.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            hasPermission = false;
            gpsTipLayout.setVisibility(View.VISIBLE);
            gpsTipText.setText(R.string.Deny_location_permissions);
            requestLocationPermission();
        } else {
            gpsTipLayout.setVisibility(View.GONE);
        }
        return hasPermission;
    }

    /**
     * Updates the GPS tip to match the permission state and reports it without asking.
     */
    private boolean hasLocationPermission() {
        boolean hasPermission = true;
        if (PermissionChecker.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            hasPermission = false;
            gpsTipLayout.setVisibility(View.VISIBLE);
            gpsTipText.setText(R.string.Deny_location_permissions);
        } else {
            gpsTipLayout.setVisibility(View.GONE);
        }
        return hasPermission;
    }

    private boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;
        // API 19 and later read LOCATION_MODE, and a missing setting counts as off; older versions
        // count any non-empty allowed-providers list as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    private MyWifi getCurrentWifi() {
        // Returns null while not visible, when the SSID is unknown, or when the IP does not match.
        if (!ActivityTracker.isVisible()) {
            return null;
        }
        MyWifi unEspWifi = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            // WifiManager reports "<unknown ssid>" when the name is not available; the check
            // ignores case.
            if (info.getSSID() != null && !info.getSSID().toLowerCase().contains("unknown ssid")) {
                String currentIP = TimeFormatUtil.toIpAddress(info.getIpAddress());
                // The int address from getIpAddress is turned into a string and matched by
                // substring against apNetwork().
                if (currentIP.contains(cn.calvito.socketmodule.HostAddresses.apNetwork())) {
                    unEspWifi = new MyWifi();
                    // Quotes are stripped from the SSID and the BSSID loses its colons and is
                    // uppercased, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
                    unEspWifi.SSID = info.getSSID().replace("\"", "");
                    unEspWifi.capabilities = currentIP;
                    unEspWifi.BSSID = info.getBSSID().replaceAll(":", "").toUpperCase();
                }
            }
        }
        return unEspWifi;
    }

    /**
     * 刷新列表  并且 开始扫描
     */
    private void refreshWifiList() {
        // The list shows the results of the previous scan; startScan then asks for new ones, which
        // wifiObserver applies on an "update_list" event.
        List<MyWifi> unEspWifis = new ArrayList<>();
        unEspWifis.addAll(0, WifiScanner.scanResults);
        MyWifi currentWifi = getCurrentWifi();
        if (currentWifi != null && !unEspWifis.contains(currentWifi)) {
            unEspWifis.add(currentWifi);//如果连的wifi是 配网的  但是扫描不到 就添加进去显示
        }
        wifiAdapter.setWifiList(unEspWifis);
        WifiScanner.startScan();
    }
}
