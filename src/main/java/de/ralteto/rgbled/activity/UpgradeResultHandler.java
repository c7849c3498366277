/*
 * Receives the outcome of the upgrade dialog started by UpgradeCheckRunnable. Both outcomes clear
 * upgrading and unregister the activity's current device observer from the stored IP. On failure,
 * a dialog with a radio group lets the user retry or skip. On success, the phone must rejoin the
 * device network: through the device list screen on Android 10 and later, or by resetting Wi-Fi
 * and polling with waitForWifiConnection.
 */
package de.ralteto.rgbled.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import app.device.DeviceDialogs;

import cn.calvito.socketmodule.SocketFacade;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.DayModeManager;

class UpgradeResultHandler implements DeviceDialogs.UpgradeCallback {
    final UpgradeCheckRunnable runnable;

    UpgradeResultHandler(UpgradeCheckRunnable runnable) {
        this.runnable = runnable;
    }

    public void onFailure() {
        this.runnable.observer.controller.upgrading = false;
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), runnable.observer.controller.deviceObserver);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.runnable.observer.controller, R.style.DialogTheme);
        builder.setTitle(this.runnable.observer.controller.currentSsid);

        LayoutInflater inflater = (LayoutInflater)runnable.observer.controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_upgrade_failed, null);
        // The group goes to UpgradeRetryListener, which reads the checked option only when OK is
        // pressed.
        final RadioGroup group = (RadioGroup)view.findViewById(R.id.radioGroup);
        builder.setView(view);
        // Cancel goes to UpgradeCancelListener, which only closes dialogs, so no reconnect
        // follows.
        builder.setPositiveButton(R.string.Ok, new UpgradeRetryListener(this, group)).setNegativeButton(R.string.cancel, new UpgradeCancelListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onSuccess() {
        this.runnable.observer.controller.upgrading = false;
        SocketFacade.getInstance().removeDeviceObserver(DayModeManager.getInstance().getInfo().getIp(), runnable.observer.controller.deviceObserver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runnable.observer.controller.startActivity(new Intent(this.runnable.observer.controller, JBLdeviceListAct.class));
        } else {
            runnable.observer.controller.wifiHelper.resetWifi();
            // Polls every 2 s, up to 15 polls, until the phone is on the stored SSID, then calls
            // connectDevice with the stored info.
            runnable.observer.controller.waitForWifiConnection();
        }

    }
}
