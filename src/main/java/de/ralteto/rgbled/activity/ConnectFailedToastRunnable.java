/*
 * Closes any showing progress dialog and shows a please-try-again toast. DeviceConnectObserver
 * posts it when the phone's Wi-Fi address is outside the access-point network and is not 0.0.0.0.
 */
package de.ralteto.rgbled.activity;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.ToastUtils;

class ConnectFailedToastRunnable implements Runnable {
    final DeviceConnectObserver observer;

    ConnectFailedToastRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        if (this.observer.controller.progressDialog != null && this.observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        ToastUtils.showToast(this.observer.controller.getString(R.string.please_try_again));
    }
}
