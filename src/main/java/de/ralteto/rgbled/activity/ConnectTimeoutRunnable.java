/*
 * Shows the device-not-running alert once DeviceConnectObserver has counted more than
 * maxUnreachableCount code-7 errors. By then the observer has already dropped the socket and
 * marked the activity inactive. The alert is titled with the device name and replaces
 * progressDialog. Its OK button triggers a rescan through ConnectTimeoutOkListener.
 */
package de.ralteto.rgbled.activity;

import androidx.appcompat.app.AlertDialog;

import de.ralteto.rgbled.le.R;

class ConnectTimeoutRunnable implements Runnable {
    final DeviceConnectObserver observer;

    ConnectTimeoutRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(observer.controller, R.style.DialogTheme);
        builder.setTitle(observer.device.getName()).setMessage(observer.controller.getString(R.string.check_the_JBL_device_is_running));
        builder.setPositiveButton(R.string.ok, new ConnectTimeoutOkListener(this));
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        observer.controller.progressDialog = builder.create();
        observer.controller.progressDialog.show();
    }
}
