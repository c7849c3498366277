/*
 * Shows a non-cancelable device-check alert, titled with the device name. DeviceConnectObserver
 * posts it when the device's SSID is missing from the scan and its saved entry does not match the
 * access-point network. By then the observer has already disconnected the device.
 */
package de.ralteto.rgbled.activity;

import androidx.appcompat.app.AlertDialog;

import de.ralteto.rgbled.le.R;

class NotJblDeviceRunnable implements Runnable {
    final DeviceConnectObserver observer;

    NotJblDeviceRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    /**
     * The dialog is non-cancelable, so the user must press OK, which rescans.
     */
    public void run() {
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(observer.controller, R.style.DialogTheme);
        builder.setTitle(observer.device.getName()).setCancelable(false).setMessage(observer.controller.getString(R.string.check_is_JBL_device));
        builder.setPositiveButton(R.string.ok, new NotJblDeviceOkListener(this));
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        // Replaces progressDialog, so the next connect attempt or error runnable finds and
        // dismisses this alert.
        observer.controller.progressDialog = builder.create();
        observer.controller.progressDialog.show();
    }
}
