/*
 * Maps each device key to one TcpClient and sends the shared encrypted heartbeat payload. connect
 * stores the client under the device's ip, so sendTo, disconnect and the observer methods must be
 * called with that same ip string. Sends run on a cached pool, so callers never block on the
 * socket.
 */
package cn.calvito.socketmodule.tcp;

import cn.calvito.socketmodule.SocketApp;
import cn.calvito.socketmodule.xxdata.AESUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpClientRegistry {

    /**
     * Synchronized map, because the pool's send tasks read it outside the registry's own locks.
     */
    public Map<String, TcpClient> clients;
    public static TcpClientRegistry instance;
    private ExecutorService executor;
    /**
     * Held encoded and decoded once in the constructor with TcpClient.decrypt.
     */
    private String payloadText = "TClaT1JWUw==";

    public TcpClientRegistry() {
        // Needs SocketApp.aesKey to be set, so the registry must be created after the application
        // starts.
        payloadText = TcpClient.decrypt(payloadText);
        executor = Executors.newCachedThreadPool();
        clients = Collections.synchronizedMap(new HashMap<String, TcpClient>());
    }

    public static TcpClientRegistry getInstance() {
        // Lazy and unsynchronized; the first call from any thread creates it.
        if (instance == null) instance = new TcpClientRegistry();
        return instance;
    }

    /**
     * Encrypts the decoded payload with the send key and IV; if encryption throws, the plain bytes
     * are used.
     */
    private byte[] buildPayload(BaseDevice baseDevice) {
        try {
            return AESUtil.encrypt(SocketApp.instance.aesInfo.sendKey, SocketApp.instance.aesInfo.sendIv, payloadText.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return payloadText.getBytes();
        }
    }

    /**
     * Returns -1 for null data or an unknown key without queueing anything. Otherwise the send is
     * queued, and the result only says whether the client was connected when it was queued: 0 if
     * it was, -1 if not. It never reflects whether the write succeeded.
     */
    public synchronized int sendTo(final byte[] data, final String udid) {
        if (data == null) {
            return -1;
        }
        if (clients.get(udid) != null) {

            if (executor != null) {
                executor.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Looked up again inside the task, since disconnect may remove the
                                // client before the task runs.
                                TcpClient client = clients.get(udid);
                                if (client != null) {
                                    client.send(data);
                                }
                            }
                        }
                );
            }
        } else {
            return -1;
        }
        if (!clients.get(udid).connected) {
            return -1;
        }
        return 0;
    }


    public synchronized void connect(BaseDevice baseDevice, Observer listener) {
        // An existing client under the same ip is closed and replaced by a new one. Its observers
        // are not carried over, so only the listener passed here is registered.
        TcpClient tcpClient = clients.get(baseDevice.getIp());
        if (tcpClient != null) {
            tcpClient.closeConnection();
            tcpClient = null;
            tcpClient = new TcpClient(baseDevice.getIp(), baseDevice.getPort(), listener);
        } else {
            tcpClient = new TcpClient(baseDevice.getIp(), baseDevice.getPort(), listener);
        }
        // The new client's connect thread is already running when the heartbeat is set up here.
        tcpClient.startHeartbeat(buildPayload(baseDevice));
        clients.put(baseDevice.getIp(), tcpClient);
    }


    public synchronized void disconnect(final String udid) {
        TcpClient client = clients.get(udid);
        if (client != null) {
            // Removed before closing so no new send task finds the client while it shuts down.
            clients.remove(udid);
            client.closeConnection();
        }
    }

    /**
     * Silently does nothing for an unknown key.
     */
    public synchronized void addObserver(String mac, Observer listener) {
        if (clients.get(mac) != null) {
            clients.get(mac).addObserver(listener);
        }
    }

    public synchronized void removeObserver(String mac, Observer listener) {
        if (clients.get(mac) != null) {
            clients.get(mac).removeObserver(listener);
        }
    }
}
