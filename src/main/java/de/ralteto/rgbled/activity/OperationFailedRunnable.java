/*
 * Shows a generic operation-failed alert. DeviceConnectObserver posts it for code-7 errors whose
 * text matches none of the handled cases, and only while no upgrade runs.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.ralteto.rgbled.le.R;

class OperationFailedRunnable implements Runnable {
    final DeviceConnectObserver observer;

    OperationFailedRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.observer.controller, R.style.DialogTheme);
        // OK only closes the alert; unlike ConnectErrorRunnable's alert, it does not disconnect.
        builder.setTitle(this.observer.controller.currentSsid).setMessage(R.string.Operation_failed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (this.observer.controller.progressDialog != null && this.observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        // Kept in progressDialog so that later dialogs and the timeout handler dismiss it.
        observer.controller.progressDialog = builder.create();
        this.observer.controller.progressDialog.show();
    }
}
