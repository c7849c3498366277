/*
 * Shows the operation-failed alert that DeviceConnectObserver posts to the UI thread for error
 * code 5. The alert first dismisses whatever dialog the activity holds in progressDialog, then
 * takes its place. Pressing OK closes the socket to the device.
 */
package de.ralteto.rgbled.activity;

import androidx.appcompat.app.AlertDialog;

import de.ralteto.rgbled.le.R;

import java.util.Map;

class ConnectErrorRunnable implements Runnable {
    final DeviceConnectObserver observer;
    final Map map;

    ConnectErrorRunnable(DeviceConnectObserver observer, Map map) {
        this.observer = observer;
        this.map = map;
    }

    public void run() {
        String message = (String)this.map.get("msg");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.observer.controller, R.style.DialogTheme);
        // OK goes through DisconnectOnOkListener, which disconnects this observer's device by IP
        // before closing the alert.
        builder.setTitle(this.observer.controller.currentSsid).setMessage(R.string.Operation_failed).setPositiveButton(R.string.ok, new DisconnectOnOkListener(this));
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        // Stored in progressDialog, so the next connect attempt, the next error runnable or the
        // GOT_TIMEOUT handler finds and dismisses it.
        observer.controller.progressDialog = builder.create();
        observer.controller.progressDialog.show();
    }
}
