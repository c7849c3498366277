/*
 * OK handler of the upgrade-failed dialog. It closes both dialogs, records the user's choice in
 * skipUpgrade, then waits for the phone to rejoin the device Wi-Fi before reconnecting.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import de.ralteto.rgbled.le.R;

class UpgradeRetryListener implements DialogInterface.OnClickListener {
    final UpgradeResultHandler callback;
    final RadioGroup group;

    UpgradeRetryListener(UpgradeResultHandler callback, RadioGroup group) {
        this.callback = callback;
        this.group = group;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.callback.runnable.observer.controller.progressDialog != null && this.callback.runnable.observer.controller.progressDialog.isShowing()) {
            this.callback.runnable.observer.controller.progressDialog.dismiss();
        }

        int checkedId = this.group.getCheckedRadioButtonId();
        // Retry clears skipUpgrade and no-upgrade sets it, so the next upgrade-check reply either
        // offers the upgrade again or goes straight to the handshake. With neither option checked,
        // the flag keeps its value.
        if (checkedId != R.id.again) {
            if (checkedId == R.id.no_upgrade) {
                this.callback.runnable.observer.controller.skipUpgrade = true;
            }
        } else {
            this.callback.runnable.observer.controller.skipUpgrade = false;
        }

        this.callback.runnable.observer.controller.waitForWifiConnection();
    }
}
