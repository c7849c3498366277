/*
 * Ends a successful connect once the device reports ready. It waits 500 ms on the UI thread,
 * closes the progress dialog, sets AutomaticMode's password-warning flag and opens AutomaticMode.
 */
package de.ralteto.rgbled.activity;

import android.content.Intent;
import android.os.SystemClock;

class OpenAutomaticModeRunnable implements Runnable {
    final DeviceConnectObserver observer;

    OpenAutomaticModeRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        SystemClock.sleep(500L);
        if (observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        AutomaticMode.passwordWarningEnabled = true;
        // Clearing the handler cancels the pending 35 s GOT_TIMEOUT and the scan loop before the
        // next screen starts.
        observer.controller.handler.removeCallbacksAndMessages(null);
        observer.controller.startActivity(new Intent(observer.controller, AutomaticMode.class));
    }
}
