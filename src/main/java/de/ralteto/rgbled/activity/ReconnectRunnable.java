package de.ralteto.rgbled.activity;

import cn.calvito.socketmodule.base.LogUtil;

class ReconnectRunnable implements Runnable {
    final DeviceConnectObserver observer;

    ReconnectRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    /**
     * Runs on the UI thread, so the reconnect waits 1.5 s on the controller's handler instead of
     * blocking it. reconnecting makes connectDevice keep the current dialog.
     */
    public void run() {
        observer.controller.refreshDeviceState();
        observer.controller.reconnecting = true;
        observer.controller.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.log("connect 7");
                if (!observer.controller.isDeviceConnected()) {
                    observer.controller.connectDevice(observer.device);
                }
            }
        }, 1500L);
    }
}
