/*
 * OK handler for the timeout alert from ConnectTimeoutRunnable: it rescans Wi-Fi and refreshes the
 * list through refreshDeviceState, then closes the alert.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;

class ConnectTimeoutOkListener implements DialogInterface.OnClickListener {
    final ConnectTimeoutRunnable runnable;

    ConnectTimeoutOkListener(ConnectTimeoutRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        runnable.observer.controller.refreshDeviceState();
        dialog.dismiss();
    }
}
