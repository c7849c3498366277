/*
 * Shows a controller-restarted alert. DeviceConnectObserver posts it when a code-7 error reports a
 * closed socket and no data has been received since the last connectDevice call.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.ralteto.rgbled.le.R;

class ControllerRestartRunnable implements Runnable {
    final DeviceConnectObserver observer;

    ControllerRestartRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(observer.controller, R.style.DialogTheme);
        // OK only closes the alert; unlike the timeout alerts, it neither rescans nor disconnects.
        builder.setTitle(observer.controller.currentSsid).setMessage(R.string.controller_restart).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        // Kept in progressDialog so that later dialogs and the timeout handler dismiss it.
        observer.controller.progressDialog = builder.create();
        observer.controller.progressDialog.show();
    }
}
