/*
 * Shows the device-not-running alert once DeviceConnectObserver has seen code 9 more than
 * maxRetryCount times. By then the observer has disconnected and set the activity inactive. The
 * alert is titled with the device name and replaces progressDialog, so later code dismisses it.
 * Its OK button rescans through refreshDeviceState.
 */
package de.ralteto.rgbled.activity;

import androidx.appcompat.app.AlertDialog;

import de.ralteto.rgbled.le.R;

class DeviceNotRunningRunnable implements Runnable {
    final DeviceConnectObserver observer;

    DeviceNotRunningRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(observer.controller, R.style.DialogTheme);
        builder.setTitle(observer.device.getName()).setMessage(observer.controller.getString(R.string.check_the_JBL_device_is_running));
        builder.setPositiveButton(R.string.ok, new DeviceNotRunningOkListener(this));
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        observer.controller.progressDialog = builder.create();
        observer.controller.progressDialog.show();
    }
}
