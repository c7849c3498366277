/*
 * OK handler for the non-cancelable device-check alert: it triggers a rescan and list refresh
 * through refreshDeviceState, then dismisses the alert.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;

class NotJblDeviceOkListener implements DialogInterface.OnClickListener {
    final NotJblDeviceRunnable runnable;

    NotJblDeviceOkListener(NotJblDeviceRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        runnable.observer.controller.refreshDeviceState();
        dialog.dismiss();
    }
}
