/*
 * Cancel handler of the upgrade-failed dialog. It dismisses the activity's progress dialog if
 * showing and then this dialog, without waiting for Wi-Fi or reconnecting.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;

class UpgradeCancelListener implements DialogInterface.OnClickListener {
    final UpgradeResultHandler callback;

    UpgradeCancelListener(UpgradeResultHandler callback) {
        this.callback = callback;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (this.callback.runnable.observer.controller.progressDialog != null && this.callback.runnable.observer.controller.progressDialog.isShowing()) {
            this.callback.runnable.observer.controller.progressDialog.dismiss();
        }

        dialog.dismiss();
    }
}
