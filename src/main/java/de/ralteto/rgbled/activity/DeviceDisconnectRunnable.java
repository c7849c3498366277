/*
 * Runs on the UI thread after an "end" event. It closes any showing progress dialog and shows a
 * device-disconnected toast, leaving the counters and flags untouched.
 */
package de.ralteto.rgbled.activity;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.ToastUtils;

class DeviceDisconnectRunnable implements Runnable {
    final DeviceConnectObserver observer;

    DeviceDisconnectRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        ToastUtils.showToast(observer.controller.getString(R.string.device_disconnect));
    }
}
