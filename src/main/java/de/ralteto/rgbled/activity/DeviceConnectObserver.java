/*
 * Receives the socket layer's events for one device as maps keyed by "event" and drives the
 * connect flow of the ListOfControllers activity. On success it records the device in
 * DayModeManager's info and sends the key exchange. On received data it dispatches the bytes and,
 * depending on the reply, offers an upgrade, sends the handshake or opens AutomaticMode. Errors
 * are mapped by code to retries, reconnects, dialogs or toasts, using counters and flags held on
 * the activity. All UI work is posted with runOnUiThread.
 */
package de.ralteto.rgbled.activity;

import android.net.wifi.WifiInfo;
import android.os.SystemClock;

import app.device.DeviceDialogs;

import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.base.LogUtil;
import cn.calvito.socketmodule.tcp.BaseDevice;

import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.DeviceCommands;
import de.ralteto.rgbled.newmodule.EncodedStrings;
import de.ralteto.rgbled.newmodule.MessageParser;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.WifiSupport;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

class DeviceConnectObserver implements Observer {
    /**
     * Device this observer was created for; its name, MAC and IP are used across the branches
     * below.
     */
    final BaseDevice device;
    /**
     * Owning activity. This observer reads and writes the activity's counters, flags and
     * progressDialog.
     */
    final ListOfControllers controller;

    DeviceConnectObserver(ListOfControllers controller, BaseDevice device) {
        this.controller = controller;
        this.device = device;
    }

    public void update(Observable observable, Object data) {
        // No event is acted on while the activity is inactive, for example after onPause or after
        // the observer has given up retrying.
        if (!this.controller.isActive) {
            data.toString();
        } else {
            // Payloads that are not maps are ignored.
            if (data instanceof Map) {
                Map map = (Map)data;
                String event = (String)map.get("event");
                // Stores the IP, the MAC and current SSID in DayModeManager's info, then sends the
                // key exchange. The dialog stays open until a reply arrives.
                if ("success".equals(event)) {
                    APP.instance.onMessage("lsitofcontrol connect ");
                    // A successful connect resets both failure counters, so the next failure is
                    // counted from zero.
                    this.controller.retryCount = 0;
                    this.controller.unreachableCount = 0;
                    DayModeManager.getInstance().getInfo().setIp((String)map.get("ip"));
                    DayModeManager.getInstance().getInfo().setName(this.controller.currentSsid);
                    DayModeManager.getInstance().getInfo().setMac(this.device.getMac());
                    DeviceCommands.sendKeyExchange(DayModeManager.getInstance().getInfo());
                } else {
                    String text;
                    // An "end" event only closes the dialog and shows a disconnect toast; no
                    // reconnect is tried.
                    if (event.equals("end")) {
                        this.controller.runOnUiThread(new DeviceDisconnectRunnable(this));
                    } else if ("error".equals(event)) {
                        int code = (Integer)map.get("code");
                        // If the device's SSID is not among the current scan results, the second
                        // comma-separated field of its saved entry is checked against the
                        // access-point network. On a mismatch the device is disconnected and
                        // reported, and no retry follows.
                        if (!this.controller.isSsidScanned(this.device.getName())) {
                            text = (String)this.controller.savedDevicesPrefs.getAll().get(this.device.getName());
                            if (text != null && text.length() > 0) {
                                String[] parts = text.split(",");
                                if (parts != null && parts.length > 1 && !parts[1].contains(cn.calvito.socketmodule.HostAddresses.apNetwork())) {
                                    SocketFacade.getInstance().disconnectDevice(this.device.getIp());
                                    this.controller.runOnUiThread(new NotJblDeviceRunnable(this));
                                    return;
                                }
                            }
                        }

                        // Code 9 is retried through connectDevice while retryCount stays within
                        // maxRetryCount. With the default of 10, the 11th failure makes the count
                        // exceed the limit. The activity then goes inactive, the counter resets,
                        // the socket is dropped and the not-running alert shows.
                        if (9 == code) {
                            this.controller.retryCount += 1;
                            if (this.controller.retryCount > this.controller.maxRetryCount) {
                                this.controller.isActive = false;
                                this.controller.retryCount = 0;
                                SocketFacade.getInstance().disconnectDevice(this.device.getIp());
                                this.controller.runOnUiThread(new DeviceNotRunningRunnable(this));
                            } else {
                                LogUtil.log("connect 4");
                                this.controller.connectDevice(this.device);
                            }
                        } else if (7 == code) {
                            // Code 7 is counted against maxUnreachableCount (20). The 21st failure
                            // gives up the same way and shows the timeout alert; below the limit,
                            // the error text picks the reaction.
                            this.controller.unreachableCount += 1;
                            if (this.controller.unreachableCount > this.controller.maxUnreachableCount) {
                                this.controller.isActive = false;
                                this.controller.unreachableCount = 0;
                                SocketFacade.getInstance().disconnectDevice(this.device.getIp());
                                this.controller.runOnUiThread(new ConnectTimeoutRunnable(this));
                            } else {
                                text = (String)map.get("msg");
                                // Each check lower-cases the text, so matching ignores case.
                                // Unreachable, aborted or refused connections go to the Wi-Fi
                                // checks in the else branch. Other texts map to a reconnect, a
                                // permission alert, a restart alert or a generic failure alert.
                                if (!text.toLowerCase().contains("is unreachable") && !text.toLowerCase().contains("caused connection abort") && !text.toLowerCase().contains("connection refused")) {
                                    if (text.toLowerCase().contains("no route to host")) {
                                        this.controller.runOnUiThread(new ReconnectRunnable(this));
                                    } else if (text.toLowerCase().contains("permission")) {
                                        this.controller.runOnUiThread(new NoNetworkPermissionRunnable(this));
                                    } else if (text.toLowerCase().contains("socket closed") && !this.controller.hasReceivedData) {
                                        this.controller.runOnUiThread(new ControllerRestartRunnable(this));
                                    } else if (!this.controller.upgrading) {
                                        this.controller.runOnUiThread(new OperationFailedRunnable(this));
                                    }
                                } else {
                                    // With Wi-Fi down, this waits 1.5 s on the calling thread,
                                    // then reconnects unless a client for the stored IP is already
                                    // connected. Setting reconnecting keeps connectDevice from
                                    // touching the dialog.
                                    if (!this.controller.wifiHelper.isWifiConnected(this.controller.getApplicationContext())) {
                                        this.controller.reconnecting = true;
                                        SystemClock.sleep(1500L);
                                        LogUtil.log("connect 6");
                                        if (!this.controller.isDeviceConnected()) {
                                            this.controller.connectDevice(this.device);
                                        }

                                        return;
                                    }

                                    WifiInfo wifiInfo = WifiSupport.getWifiInfo(this.controller.getApplicationContext());
                                    if (wifiInfo != null) {
                                        text = TimeFormatUtil.toIpAddress(wifiInfo.getIpAddress());
                                        // A phone address outside 192.168.111 shows a toast.
                                        // Otherwise it retries the device at the access-point
                                        // address.
                                        if (!text.contains(cn.calvito.socketmodule.HostAddresses.apNetwork()) && !text.contains("0.0.0.0")) {
                                            this.controller.runOnUiThread(new ConnectFailedToastRunnable(this));
                                        } else {
                                            this.controller.reconnecting = true;
                                            LogUtil.log("connect 5");
                                            // The retry uses a new BaseDevice built from the
                                            // device MAC and the current SSID, not the original
                                            // device object.
                                            this.controller.connectDevice(new BaseDevice(this.device.getMac(), this.controller.currentSsid));
                                        }
                                    } else {
                                        LogUtil.log("connectedWifiInfo == null");
                                        this.controller.runOnUiThread(new ConnectFailedToastAltRunnable(this));
                                    }
                                }
                            }
                        } else if (5 == code) {
                            // Code 5 shows the operation-failed alert whose OK disconnects; any
                            // other code is ignored.
                            this.controller.runOnUiThread(new ConnectErrorRunnable(this, map));
                        }
                    } else if ("receive".equals(event)) {
                        // Records that the device answered, which the socket-closed check relies
                        // on.
                        this.controller.hasReceivedData = true;
                        byte[] bytes = (byte[])map.get("msg");
                        // The raw bytes go to MessageParser. The decoded string (platform default
                        // charset) is used only to search for reply markers.
                        String s = new String(bytes);

                        MessageParser.dispatch(bytes);

                        if (s.contains(EncodedStrings.upgradeCheckReply)) {
                            // An upgrade-check reply offers the upgrade when DeviceDialogs reports
                            // one and skipUpgrade is unset. Otherwise it continues with the
                            // handshake.
                            if (DeviceDialogs.isUpgradeAvailable(this.controller.getBaseContext()) && !this.controller.skipUpgrade) {
                                this.controller.runOnUiThread(new UpgradeCheckRunnable(this));
                            } else {
                                DeviceCommands.sendHandshake(DayModeManager.getInstance().getInfo());
                            }
                        } else if (s.contains(EncodedStrings.controlReadyReply)) {

                            // The control-ready reply ends the flow. skipUpgrade is cleared for
                            // the next connect, the activity's current deviceObserver is
                            // unregistered and AutomaticMode opens.
                            this.controller.skipUpgrade = false;
                            SocketFacade.getInstance().removeDeviceObserver(this.device.getIp(), this.controller.deviceObserver);
                            this.controller.runOnUiThread(new OpenAutomaticModeRunnable(this));
                        }
                    }
                }
            }

        }
    }
}
