/*
 * Joins the phone to a chosen Wi-Fi network and reports start, success or failure through
 * ConnectionCallback. connect() reuses a WifiConfiguration given to setConfiguration;
 * connectToNetwork() builds one from the WifiInfoProvider target before API 29, or asks
 * ConnectivityManager for a specifier-bound network from API 29. Before API 29 a worker thread
 * enables the network, then waits on a Condition under a shared lock until WifiStateReceiver sees
 * the phone connected to the expected network id, or until 28 seconds pass. A static connecting
 * flag shared by all instances allows only one attempt at a time.
 */
package com.syvara.wificonnhelperlib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.resources.AppStrings;
import com.syvara.wificonnhelperlib.utils.connection.WifiInfoProvider;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WifiConnector {
    /**
     * Static, so it blocks a second attempt from any instance; set before the work starts and
     * cleared when the worker thread finishes or, on API 29 and later, when the network request
     * resolves.
     */
    private static boolean connecting = false;
    /** The last request on API 29 and later, kept while its network is used; the next attempt releases it. */
    private static ConnectivityManager.NetworkCallback networkCallback = null;
    private Context context;
    private Lock lock;
    /**
     * Id that WifiManager gave the saved configuration, -1 until one is added; the receiver
     * compares the connected network's id against it.
     */
    private int networkId;
    private WifiInfoProvider wifiInfoProvider;
    private WifiManager wifiManager;
    private WifiManagerHelper wifiHelper;
    /**
     * Awaited by the waiting methods and signalled by the receiver, both while holding lock.
     */
    private Condition connectedCondition;
    private WifiStateReceiver receiver = null;
    private WifiConfiguration targetConfig = null;
    /**
     * The receiver sets it while holding lock, and the waiting thread reads it before unlocking.
     */
    private boolean connectionSucceeded = false;
    /**
     * Stays -1 unless the supplicant reports an authentication error, which sets it to 1. Each
     * attempt starts it at -1 again.
     */
    private int errorCode = -1;

    public WifiConnector(Context context) {
        this.networkId = -1;
        this.context = context;
        this.lock = new ReentrantLock();
        this.connectedCondition = this.lock.newCondition();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.wifiHelper = new WifiManagerHelper(context);
    }

    /**
     * Replaces any saved network with the target's SSID by a fresh configuration built from the
     * provider's scan result and password, then saves it. SSID and keys are wrapped in double
     * quotes, so SSID Cam is stored as "Cam".
     */
    private WifiConnector configureNetwork() {
        this.wifiHelper.removeNetwork(this.wifiInfoProvider.getTarget().SSID);
        this.targetConfig = new WifiConfiguration();
        this.targetConfig.SSID = "\"" + this.wifiInfoProvider.getTarget().SSID + "\"";
        WifiSecurityMode mode = this.wifiHelper.getSecurityMode(this.wifiInfoProvider.getTarget());
        // WEP puts the password in key slot 0 and transmits with that slot; OPEN clears every
        // allowed set and allows only KeyMgmt.NONE; any other mode, WPA2 from getSecurityMode,
        // uses the password as a pre-shared key.
        if (mode == WifiSecurityMode.WEP) {
            this.targetConfig.wepKeys[0] = "\"" + this.wifiInfoProvider.getPassword() + "\"";
            this.targetConfig.wepTxKeyIndex = 0;
            this.targetConfig.status = WifiConfiguration.Status.ENABLED;
        } else if (mode == WifiSecurityMode.OPEN) {
            this.targetConfig.allowedAuthAlgorithms.clear();
            this.targetConfig.allowedGroupCiphers.clear();
            this.targetConfig.allowedKeyManagement.clear();
            this.targetConfig.allowedPairwiseCiphers.clear();
            this.targetConfig.allowedProtocols.clear();
            this.targetConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            this.targetConfig.wepTxKeyIndex = 0;
        } else {
            this.targetConfig.preSharedKey = "\"" + this.wifiInfoProvider.getPassword() + "\"";
            this.targetConfig.status = WifiConfiguration.Status.ENABLED;
        }
        // addNetwork returns the new id, or -1 on failure; the id is written back so updateNetwork
        // acts on the same entry.
        this.networkId = this.wifiManager.addNetwork(this.targetConfig);
        this.targetConfig.networkId = this.networkId;
        // One above the highest saved priority, so the system prefers this network: saved
        // priorities 3 and 7 give 8, and when getMaxPriority can read nothing it returns 0 and
        // this gives 1.
        this.targetConfig.priority = this.wifiHelper.getMaxPriority() + 1;
        this.wifiManager.updateNetwork(this.targetConfig);
        this.wifiManager.saveConfiguration();
        return this;
    }

    /**
     * Used by connectToNetwork before API 29. Returns false at once if enableNetwork fails;
     * otherwise returns true only if the receiver signalled a matching connection within 28
     * seconds.
     */
    private boolean prepareAndConnect() {
        configureNetwork();
        // The lock is taken before enableNetwork and released only by await, so a CONNECTED
        // broadcast that arrives early blocks in the receiver until this thread waits, and its
        // signal is not lost.
        this.lock.lock();
        this.connectionSucceeded = false;
        this.errorCode = -1;
        if (!this.wifiManager.enableNetwork(this.networkId, true)) {
            this.lock.unlock();
            return false;
        }
        try {
            // Returns on signal, timeout, spurious wakeup or interrupt; the result comes from
            // connectionSucceeded, not from await's return value.
            this.connectedCondition.await(28L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.lock.unlock();
        return this.connectionSucceeded;
    }

    /**
     * Used by connect(); reuses the configuration from setConfiguration instead of building one.
     * If addNetwork fails with -1, the id already stored in that configuration is used.
     */
    private boolean connectAndWait() {
        int configNetworkId = this.targetConfig.networkId;
        this.networkId = this.wifiManager.addNetwork(this.targetConfig);
        if (this.networkId == -1) {
            this.networkId = configNetworkId;
        }
        this.targetConfig.networkId = this.networkId;
        this.targetConfig.priority = this.wifiHelper.getMaxPriority() + 1;
        this.wifiManager.updateNetwork(this.targetConfig);
        this.connectionSucceeded = false;
        this.errorCode = -1;
        this.wifiManager.saveConfiguration();
        // Same lock-then-enable order as prepareAndConnect, so the receiver's signal cannot come
        // before the wait.
        this.lock.lock();
        if (!this.wifiManager.enableNetwork(this.networkId, true)) {
            this.lock.unlock();
            return false;
        }
        try {
            this.connectedCondition.await(28L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.lock.unlock();
        return this.connectionSucceeded;
    }

    /**
     * Registered only for the length of an attempt. It signals the waiter only when the phone
     * reports CONNECTED, WifiVisibility allows reading connection info, and that connection is on
     * networkId with the supplicant COMPLETED; in every other case the waiter runs until its
     * timeout.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                WifiConnector.this.lock.lock();
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (!networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiInfo wifiInfo = null;
                    if (WifiVisibility.getInstance().isVisible()) {
                        wifiInfo = WifiConnector.this.wifiManager.getConnectionInfo();
                    }
                    // A connection to another saved network has a different id and is ignored.
                    if (wifiInfo != null && wifiInfo.getNetworkId() == WifiConnector.this.networkId && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        WifiConnector.this.connectionSucceeded = true;
                        WifiConnector.this.connectedCondition.signalAll();
                    }
                }
                WifiConnector.this.lock.unlock();
            } else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) && intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                // supplicant reported an authentication error
                WifiConnector.this.errorCode = 1;
            }
        }
    }

    /**
     * Registers at most once while receiver is non-null, so repeated calls add no second
     * registration.
     */
    private void registerReceiver() {
        if (this.receiver == null) {
            this.receiver = new WifiStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            this.context.registerReceiver(this.receiver, intentFilter);
        }
    }

    /**
     * Must be called before connect(), which reports failure when no configuration is set.
     */
    public WifiConnector setConfiguration(WifiConfiguration wifiConfiguration) {
        this.targetConfig = wifiConfiguration;
        return this;
    }

    /**
     * Must be called before connectToNetwork(), which reads the target scan result and the
     * password from it.
     */
    public WifiConnector setWifiInfoProvider(WifiInfoProvider wifiInfoProvider) {
        this.wifiInfoProvider = wifiInfoProvider;
        return this;
    }

    /**
     * Clears receiver so a later attempt registers again; an IllegalArgumentException from a
     * receiver that is not registered is printed and ignored.
     */
    public void unregisterReceiver() {
        try {
            if (this.context != null && this.receiver != null) {
                this.context.unregisterReceiver(this.receiver);
                this.receiver = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while any attempt is running. Disconnects first; then, given a configuration,
     * reports onConnectStart and runs connectAndWait on a new thread. The callback may be null,
     * and onSuccess and onFailure run on that worker thread.
     */
    public void connect(final ConnectionCallback connectionCallback) {
        if (!connecting) {
            this.wifiHelper.disconnect();
            WifiConfiguration wifiConfiguration = this.targetConfig;
            if (wifiConfiguration == null) {
                if (connectionCallback != null) {
                    // Reported with null SSID and BSSID; errorCode here is -1 unless an earlier
                    // attempt recorded an authentication error.
                    connectionCallback.onFailure(null, null, this.errorCode);
                    return;
                }
                return;
            }
            if (connectionCallback != null) {
                connectionCallback.onConnectStart(wifiConfiguration.SSID, this.targetConfig.BSSID);
            }
            connecting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WifiConnector.this.wifiHelper.enableWifi();
                    WifiConnector.this.registerReceiver();
                    if (WifiConnector.this.connectAndWait()) {
                        if (connectionCallback != null) {
                            connectionCallback.onSuccess(WifiConnector.this.targetConfig.SSID, WifiConnector.this.targetConfig.BSSID);
                        }
                    } else if (connectionCallback != null) {
                        connectionCallback.onFailure(WifiConnector.this.targetConfig.SSID, WifiConnector.this.targetConfig.BSSID, WifiConnector.this.errorCode);
                    }
                    // Unregistering and clearing the flag come last, so a new attempt is refused
                    // until this one has reported.
                    WifiConnector.this.unregisterReceiver();
                    WifiConnector.connecting = false;
                }
            }).start();
        }
    }

    /**
     * On API 29+ requests a specifier-bound Wi-Fi network without requiring the INTERNET
     * capability, and onConnectStart is not called. Older versions save a config and wait as connect()
     * does.
     */
    public void connectToNetwork(final ConnectionCallback connectionCallback) {
        // The Toast at the end shows only while another attempt is running. connectionCallback
        // must be non-null, as it is called without a check.
        if (!connecting) {
            this.wifiHelper.disconnect();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connecting = true;
                // SSID and WPA2 passphrase come from the provider; without the INTERNET capability
                // the request can match a network that offers no internet access.
                NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(this.wifiInfoProvider.getTarget().SSID).setWpa2Passphrase(this.wifiInfoProvider.getPassword()).build()).build();
                // Unregistering before the new request keeps at most one request alive across all
                // instances.
                if (networkCallback != null) {
                    ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
                }
                ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).requestNetwork(request, networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        // These callbacks run on a ConnectivityManager thread and clear connecting
                        // there, since this path starts no worker thread.
                        WifiConnector.connecting = false;
                        connectionCallback.onSuccess(WifiConnector.this.wifiInfoProvider.getTarget().SSID, WifiConnector.this.wifiInfoProvider.getTarget().BSSID);
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        WifiConnector.connecting = false;
                        // This path never changes errorCode, so it reports the value left by
                        // earlier attempts, -1 if none saw an authentication error.
                        connectionCallback.onFailure(WifiConnector.this.wifiInfoProvider.getTarget().SSID, WifiConnector.this.wifiInfoProvider.getTarget().BSSID, WifiConnector.this.errorCode);
                    }
                });
                return;
            }
            // Before API 29, onConnectStart is reported on the caller's thread before the worker
            // starts.
            connectionCallback.onConnectStart(this.wifiInfoProvider.getTarget().SSID, this.wifiInfoProvider.getTarget().BSSID);
            connecting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WifiConnector.this.wifiHelper.enableWifi();
                    WifiConnector.this.registerReceiver();
                    // prepareAndConnect removes and re-adds the target network each time, so a
                    // previously saved password is replaced.
                    if (WifiConnector.this.prepareAndConnect()) {
                        connectionCallback.onSuccess(WifiConnector.this.wifiInfoProvider.getTarget().SSID, WifiConnector.this.wifiInfoProvider.getTarget().BSSID);
                    } else {
                        connectionCallback.onFailure(WifiConnector.this.wifiInfoProvider.getTarget().SSID, WifiConnector.this.wifiInfoProvider.getTarget().BSSID, WifiConnector.this.errorCode);
                    }
                    WifiConnector.this.unregisterReceiver();
                    WifiConnector.connecting = false;
                }
            }).start();
            return;
        }
        Toast.makeText(this.context, AppStrings.Connecting_Please_wait, Toast.LENGTH_SHORT).show();
    }
}
