/*
 * Closes any showing progress dialog and shows a please-try-again toast. DeviceConnectObserver
 * posts it during an unreachable-style code-7 error when no Wi-Fi info for the phone can be read.
 */
package de.ralteto.rgbled.activity;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.ToastUtils;

class ConnectFailedToastAltRunnable implements Runnable {
    final DeviceConnectObserver observer;

    ConnectFailedToastAltRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        ToastUtils.showToast(observer.controller.getString(R.string.please_try_again));
    }
}
