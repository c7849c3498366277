/*
 * OK handler for ConnectErrorRunnable's operation-failed alert. It closes the connection to the
 * device's IP through SocketFacade, then dismisses the alert.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;

import cn.calvito.socketmodule.SocketFacade;

class DisconnectOnOkListener implements DialogInterface.OnClickListener {
    final ConnectErrorRunnable runnable;

    DisconnectOnOkListener(ConnectErrorRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        SocketFacade.getInstance().disconnectDevice(runnable.observer.device.getIp());
        dialog.dismiss();
    }
}
