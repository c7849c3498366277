/*
 * Starts the upgrade flow on the UI thread and sets upgrading so generic errors stay silent.
 */
package de.ralteto.rgbled.activity;

import app.device.DeviceDialogs;

class UpgradeCheckRunnable implements Runnable {
    final DeviceConnectObserver observer;

    UpgradeCheckRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        if (observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        observer.controller.upgrading = true;
        // Clears every pending message, including the 35 s connect timeout and the scan loop,
        // before DeviceDialogs shows its dialog.
        observer.controller.handler.removeCallbacksAndMessages(null);
        DeviceDialogs.showUpgradeDialog(observer.controller, new UpgradeResultHandler(this));
    }
}
