/*
 * Shows a no-network-permission alert. DeviceConnectObserver posts it when the text of a code-7
 * error mentions permission.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.ralteto.rgbled.le.R;

class NoNetworkPermissionRunnable implements Runnable {
    final DeviceConnectObserver observer;

    NoNetworkPermissionRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(observer.controller, R.style.DialogTheme);
        // OK only closes the alert; no disconnect or retry follows, and the unreachable counter
        // keeps its value.
        builder.setTitle(observer.controller.currentSsid).setMessage(R.string.No_networkpermissions).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (observer.controller.progressDialog != null && observer.controller.progressDialog.isShowing()) {
            observer.controller.progressDialog.dismiss();
        }

        // Stored in progressDialog, where the next runnable or the GOT_TIMEOUT handler dismisses
        // it.
        observer.controller.progressDialog = builder.create();
        observer.controller.progressDialog.show();
    }
}
