/*
 * Gives callers one entry point to the UDP channel and the TCP client registry by forwarding each
 * call to their shared instances. Starting UDP and connecting a device run on a thread pool, so
 * those calls return before the work ends. Sends, observer changes and status checks run on the
 * caller's thread.
 */
package cn.calvito.socketmodule;

import cn.calvito.socketmodule.tcp.BaseDevice;
import cn.calvito.socketmodule.tcp.TcpClientRegistry;
import cn.calvito.socketmodule.udp.UdpChannel;

import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketFacade {
    private static SocketFacade instance;
    /**
     * A cached pool makes threads as needed and reuses idle ones, so several connects can run at
     * once.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Creates the facade on the first call and returns that same object afterwards.
     */
    public static SocketFacade getInstance() {
        if (instance == null) {
            instance = new SocketFacade();
        }
        return instance;
    }

    public int sendUdp(byte[] bytes, String ip) {
        return UdpChannel.getInstance().sendBytes(bytes, ip);
    }

    public void startUdp(final int bindPort, final int port) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                UdpChannel.getInstance().start(bindPort, port);
            }
        });
    }

    /**
     * The device and observer go together to the registry's connect, and this call returns before
     * the connection attempt finishes.
     */
    public void connectDevice(final BaseDevice baseDevice, final Observer observer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TcpClientRegistry.getInstance().connect(baseDevice, observer);
            }
        });

    }

    public void addDeviceObserver(String mac, Observer observer) {
        TcpClientRegistry.getInstance().addObserver(mac, observer);
    }

    public void addUdpObserver(Observer observer) {
        UdpChannel.getInstance().addObserver(observer);
    }

    /**
     * A key with no registry entry counts as not connected. Otherwise the entry's connected flag
     * is returned.
     */
    public boolean isDeviceConnected(String mac) {
        if (TcpClientRegistry.getInstance().clients.get(mac) == null) {
            return false;
        } else {
            return TcpClientRegistry.getInstance().clients.get(mac).connected;
        }
    }

    public int sendTcp(byte[] data, String mac) {
        return TcpClientRegistry.getInstance().sendTo(data, mac);
    }

    public void disconnectDevice(String udid) {
        TcpClientRegistry.getInstance().disconnect(udid);
    }

    public void removeDeviceObserver(String udid, Observer observer) {
        TcpClientRegistry.getInstance().removeObserver(udid, observer);
    }

    public void removeUdpObserver(Observer observer) {
        UdpChannel.getInstance().removeObserver(observer);
    }
}
