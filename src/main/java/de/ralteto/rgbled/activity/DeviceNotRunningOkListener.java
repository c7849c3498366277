/*
 * OK handler for the alert from DeviceNotRunningRunnable: it asks the activity to rescan Wi-Fi and
 * refresh the list, then closes the alert.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;

class DeviceNotRunningOkListener implements DialogInterface.OnClickListener {
    final DeviceNotRunningRunnable runnable;

    DeviceNotRunningOkListener(DeviceNotRunningRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        runnable.observer.controller.refreshDeviceState();
        dialog.dismiss();
    }
}
