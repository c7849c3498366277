package de.ralteto.rgbled.activity;

import android.os.SystemClock;

import cn.calvito.socketmodule.base.LogUtil;

class ReconnectRunnable implements Runnable {
    final DeviceConnectObserver observer;

    ReconnectRunnable(DeviceConnectObserver observer) {
        this.observer = observer;
    }

    /**
     * Runs on the UI thread, so the 1.5 s sleep blocks it. reconnecting makes connectDevice keep
     * the current dialog.
     */
    public void run() {
        observer.controller.refreshDeviceState();
        observer.controller.reconnecting = true;
        SystemClock.sleep(1500L);
        LogUtil.log("connect 7");
        if (!observer.controller.isDeviceConnected()) {
            observer.controller.connectDevice(observer.device);
        }
    }
}
