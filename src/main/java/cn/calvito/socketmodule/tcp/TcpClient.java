/*
 * Keeps one TCP connection with a heartbeat and pushes its events to observers as maps with an
 * "event" key. The constructor starts a ConnectThread at once. Under the client's lock it
 * connects, then stays in readLoop until the connection ends, so a second connect waits for the
 * first to finish. A HandlerThread runs two timed messages. Message 1 sends the heartbeat data
 * every interval. Message 2 fires when nothing was received in time after a send: it resends the
 * last data, and after two misses it resets the connection. Data that is read clears the miss
 * count. Input holding "/C" is passed on raw, and all other input is decrypted first.
 */
package cn.calvito.socketmodule.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;

import cn.calvito.socketmodule.SocketApp;
import cn.calvito.socketmodule.base.ObservableHost;
import cn.calvito.socketmodule.xxdata.AESUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

public class TcpClient extends ObservableHost {

    /**
     * Written by the connect thread, the heartbeat thread and callers; clearing it is what ends
     * readLoop.
     */
    public volatile boolean connected = false;
    public volatile boolean connectFailed;
    /**
     * Data of the latest send, repeated when message 2 fires before any reply.
     */
    private byte[] lastSent = null;
    /**
     * 连接超时的尝试次数，每次等待2-3秒。如果这么多次都超时，且心跳策略也没恢复连接，那么就判定为连接失败。
     */
    private int maxMissedHeartbeats;
    /**
     * 心跳间隔。
     */
    private int heartbeatInterval = 3000;
    /**
     * 重发检测延时。
     */
    private int resendDelay = 2500;
    /**
     * 连接的IP或主机地址。
     */
    private String host;
    /**
     * 连接的端口。
     */
    private int port;
    /**
     * 连续没有心跳的次数。如果超过最大容许，就认为连接失败。
     */
    private int missedHeartbeats;
    /**
     * 连接线程。
     */
    private ConnectThread connectThread;
    /**
     * Created once by startHeartbeat and quit only by closeConnection.
     */
    private HandlerThread heartbeatThread;

    private volatile DataInputStream input;
    /**
     * 用于写数据的连接。
     */
    private volatile DataOutputStream output;
    /**
     * Null until startHeartbeat runs; every scheduling helper checks this first.
     */
    private Handler heartbeatHandler;
    /**
     * 心跳数据。
     */
    private byte[] heartbeatData;
    /**
     * Gates sendMessageDelayed, so no timer is armed while it is false.
     */
    private volatile boolean heartbeatEnabled;

    /**
     * 构造并开始连接。
     */
    public TcpClient(String ip, int port, Observer listener) {
        // The observer is registered before the thread starts so it receives the first connect
        // event.
        addObserver(listener);
        String dateStr = String.valueOf(System.currentTimeMillis()) + ":";

        host = ip;
        this.port = port;
        missedHeartbeats = 0;
        // Two unanswered resend checks in a row reset the connection.
        maxMissedHeartbeats = 2;//允许连续失败2次
        this.startConnectThread();
    }

    /**
     * Base64-decodes with the URL-safe alphabet, then XORs with the bytes of SocketApp.aesKey.
     * SocketApp.onCreate must have run, or aesKey is null and this throws.
     */
    public static String decrypt(String s) {
        byte[] bytes = SocketApp.aesKey.getBytes();
        byte[] base64 = Base64.decode(s, Base64.URL_SAFE);
        byte[] xor = xorBytes(base64, bytes);
        return new String(xor);
    }

    private void cancelHeartbeatMessage(int what) {
        if (heartbeatHandler != null) {
            heartbeatHandler.removeMessages(what);
        }
    }

    /**
     * 使用心跳Handler发送一条延时等待。
     *
     * @param what        消息的what定义。
     * @param delayMillis 延时时间，单位毫秒。
     */
    private void sendMessageDelayed(int what, int delayMillis) {
        // Removing the pending message of the same kind first means each call pushes that deadline
        // back instead of stacking timers.
        if (heartbeatHandler != null && heartbeatEnabled) {
            heartbeatHandler.removeMessages(what);  // 取消前一次相同消息
            Message message = Message.obtain();
            message.what = what;
            heartbeatHandler.sendMessageDelayed(message, delayMillis);
        }
    }

    /**
     * The key is repeated over the data: with a 3-byte key and 5 data bytes, data indices 0 to 4
     * use key bytes 0,1,2,0,1. The result is as long as the first array, and an empty key throws
     * ArithmeticException from the modulo.
     */
    public static byte[] xorBytes(byte[] arrB, byte[] arrB2) {
        int iLenB1 = arrB2.length;
        int iLenB2 = arrB.length;
        byte[] retB = new byte[iLenB2];
        for (int i = 0; i < iLenB2; i++) {
            retB[i] = (byte) (arrB[i] ^ arrB2[i % iLenB1]);
        }
        return retB;
    }

    /**
     * Runs on the connect thread once streams are open. It clears old misses, reports "success"
     * with the host, and allows timers from then on.
     */
    private void onConnected(String ip) {
        missedHeartbeats = 0;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("event", "success");
        map.put("ip", ip);
        observable.notifyChanged(map);
        heartbeatEnabled = true;    // 连接成功才发生心跳
    }

    //保存最后一次发的send
    private void setLastSent(byte[] data) {
        lastSent = null;
        lastSent = data;
    }

    /**
     * 关闭输入输出流。
     */
    private void closeStreams() {
        // Cleared first so that readLoop stops after its blocked read fails or returns.
        this.connected = false;
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 出错时关闭流并中止心跳。
     */
    private void resetConnection() {
        // Used on every failure path, so a broken connection also cancels all pending heartbeat
        // and resend messages.
        closeStreams();
        stopHeartbeat();
    }

    /**
     * Socket数据接收循环。
     */
    private void readLoop() throws IOException {
        // Arms the first heartbeat before blocking on reads.
        enableHeartbeat();
        byte[] bytes = new byte[4096];
        int readLen = 0;
        while (connected) {
            // Blocks until data arrives, the peer closes, or closeStreams makes the read throw.
            readLen = input.read(bytes);
            // End of stream: the client resets, reports "end", and the loop exits because
            // connected is now false.
            if (readLen == -1) {
                connected = false;
                resetConnection();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("event", "end");
                map.put("msg", "socket disconnect");
                observable.notifyChanged(map);
                continue;
            }
            // Any received bytes count as proof the link is alive.
            missedHeartbeats = 0;//收到数据清零,
            //收到数据取消发送第二次send消息
            cancelHeartbeatMessage(2);

            // The read buffer is reused, so observers get a copy trimmed to the length read.
            byte[] data = new byte[readLen];
            System.arraycopy(bytes, 0, data, 0, readLen);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("event", "receive");

            try {
                // Payloads holding "/C" are passed as raw bytes. Anything else is decrypted with
                // the receive key and IV, and if decryption fails no event is sent for that read.
                boolean isPlain = new String(data).contains("/C");

                if (isPlain) {
                    map.put("msg", data);
                } else {

                    map.put("msg", AESUtil.decrypt(SocketApp.instance.aesInfo.receiveKey, SocketApp.instance.aesInfo.receiveIv, data));
                }
                observable.notifyChanged(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 建立连接。如果连接已经建立，则不重复建立连接。
     */
    public void connect() {
        // Only skips when a connection is live; otherwise it starts a new thread that waits on the
        // client lock.
        if (connected) {
            return;
        }

        connectThread = null;
        connectThread = new ConnectThread(host, port);
        connectThread.start();
    }

    /**
     * 向指定的send地址发送请求。
     */
    public void send(byte[] data) {
        // Stored before writing so a resend repeats this data even if the write fails.
        setLastSent(data);

        if (output != null) {
            try {
                output.write(data);
                output.flush();
                // Each send re-arms both timers. With 3000 and 2500 ms, the resend check fires
                // first. If no reply comes, missedHeartbeats goes to 1 at 2500 ms and the data is
                // resent, which re-arms both timers. At the next check it reaches 2 and the
                // connection is reset.
                sendMessageDelayed(1, heartbeatInterval);//定时发送心跳
                sendMessageDelayed(2, resendDelay);//再次发送send
            } catch (Exception e) {
                // Write failure is reported with code 6.
                resetConnection();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("event", "error");
                map.put("code", 6);
                map.put("msg", e.getMessage());
                observable.notifyChanged(map);
            }
        } else {
            // No open stream is reported with code 8.
            resetConnection();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("event", "error");
            map.put("code", 8);
            map.put("msg", " send = null ");
            observable.notifyChanged(map);
        }
    }

    /**
     * Drops the current socket and connects this same client again, keeping its observers and
     * heartbeat. The new thread waits until a running connect thread has let go of the lock.
     */
    public void reconnect() {
        closeStreams();
        stopHeartbeat();
        startConnectThread();
    }

    /**
     * Called by the constructor and by reconnect. A thread started while another holds the lock
     * does nothing until that one leaves readLoop.
     */
    public void startConnectThread() {
        connectThread = null;
        connectThread = new ConnectThread(host, port);
        connectThread.start();
    }

    /**
     * 开始心跳操作。在开始心跳之前，需要标明新的心跳数据
     */
    public void startHeartbeat(byte[] heartbeatData) {
        // Always replaces the heartbeat data, but only the first call creates the thread and
        // handler.
        this.heartbeatEnabled = true;
        this.heartbeatData = heartbeatData;
        if (heartbeatHandler == null) {
            // 开启心跳线程
            heartbeatThread = new HandlerThread("heartThread");
            heartbeatThread.start();
            heartbeatHandler = new Handler(heartbeatThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Posts a "test" event and reposts itself every 1000 ms until
                        // stopHeartbeat clears the queue.
                        case -1:
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("event", "test");
                            map.put("msg", "handle run");
                            observable.notifyChanged(map);
                            sendEmptyMessageDelayed(-1, 1000);
                            break;
                        case 1:
                            // A due heartbeat replaces any pending resend check; sending it arms a
                            // new one.
                            removeMessages(2);
                            //定时发送心跳
                            if (connected) {

                                try {
                                    AESUtil.decrypt(SocketApp.instance.aesInfo.sendKey, SocketApp.instance.aesInfo.sendIv, heartbeatData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                send(heartbeatData);

                            }
                            break;
                        case 2:
                            // Counts one unanswered send. From 2 on the client resets; below that
                            // it resends lastSent while connected.
                            missedHeartbeats++;
                            if (missedHeartbeats >= maxMissedHeartbeats) {
                                resetConnection();
                            } else {
                                if (connected) {
                                    send(lastSent);
                                }
                            }

                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * 开启心跳。
     */
    public void enableHeartbeat() {
        // Used by readLoop on every new connection because stopHeartbeat cleared the flag.
        this.heartbeatEnabled = true;
        sendMessageDelayed(1, heartbeatInterval);
    }

    /**
     * 关闭连接。
     */
    public void closeConnection() {
        // Unlike reconnect, this also quits the handler thread, so it is the last call for a
        // client.
        closeStreams();
        stopHeartbeat();
        if (heartbeatThread != null) {
            heartbeatThread.quit();
        }
    }

    /**
     * 停止心跳。
     */
    public void stopHeartbeat() {
        // Clears every pending message, including the self-repeating -1 message.
        heartbeatEnabled = false;
        if (heartbeatHandler != null) {
            heartbeatHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 连接线程。
     */
    public class ConnectThread extends Thread {

        /**
         * Copies taken at creation, so later changes to the client's host or port do not affect a
         * thread already started.
         */
        private String host = null;

        private int port = 0;

        public ConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }


        /**
         * The loop body runs at most once because of the trailing break. It skips entirely when
         * already connected, which keeps a waiting thread from opening a second socket.
         */
        private void connectSocket() {
            // 加锁避免重复建立连接
            synchronized (TcpClient.this) {
                while (!connected) {
                    Socket socket = null;
                    try {
                        InetSocketAddress inetAddress = new InetSocketAddress(host, port);
                        socket = new Socket();
                        // Gives up after 3000 ms, which lands in the timeout branch.
                        socket.connect(inetAddress, 3000);
                        input = new DataInputStream(socket.getInputStream());
                        output = new DataOutputStream(socket.getOutputStream());
                        connectFailed = false;
                        connected = true;
                        onConnected(host);
                        // 监听收到消息
                        readLoop();
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        connected = false;
                        connectFailed = true;

                        Map<String, Object> map = new HashMap<>();
                        map.put("event", "error");
                        map.put("code", 9);
                        map.put("msg", "timeout");
                        observable.notifyChanged(map);
                    } catch (IOException e) {
                        connected = false;
                        connectFailed = true;

                        Map<String, Object> map = new HashMap<>();
                        map.put("event", "error");
                        map.put("code", 7);
                        map.put("msg", e.getLocalizedMessage());
                        observable.notifyChanged(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                        connected = false;
                        connectFailed = true;

                        Map<String, Object> map = new HashMap<>();
                        map.put("event", "error");
                        map.put("code", 5);
                        map.put("msg", e.getMessage());
                        observable.notifyChanged(map);
                    } finally {
                        try {
                            // Runs after readLoop returns or any failure, so the socket never
                            // outlives this attempt.
                            if (socket != null) socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

            }
        }

        @Override
        public void run() {
            connectSocket();
        }

    }
}
