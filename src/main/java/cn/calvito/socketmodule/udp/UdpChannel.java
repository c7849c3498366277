/*
 * Runs one Netty UDP channel for broadcast discovery and sends, and reports its errors as
 * "udp_error" events with codes 1 to 4. start binds and blocks until the channel closes, so
 * SocketFacade runs it on a pool thread. sendBytes only works once start has set channel. Each
 * received datagram goes to a UdpInboundHandler that shares this object's observable.
 */
package cn.calvito.socketmodule.udp;

import cn.calvito.socketmodule.base.ObservableHost;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class UdpChannel extends ObservableHost {
    private NioEventLoopGroup eventLoopGroup;
    /**
     * Null until bind succeeds, and while null every send fails with code 4.
     */
    public Channel channel;
    /**
     * Destination port used by sendBytes, taken from start.
     */
    private int port;

    private static UdpChannel instance;

    public static UdpChannel getInstance() {
        if (instance == null) {
            instance = new UdpChannel();
        }
        return instance;
    }

    /**
     * Sends to the port given to start, which is 0 before start runs.
     */
    public int sendBytes(byte[] bytes, String ip) {
        return sendBytesTo(bytes, ip, this.port);
    }

    /**
     * Waits for the write to finish. Returns 0 on success and -1 on failure, and each failure also
     * produces an event.
     */
    public int sendBytesTo(byte[] bytes, String ip, int port) {
        if (channel != null) {
            try {
                channel.writeAndFlush(
                        new DatagramPacket(
                                Unpooled.copiedBuffer(bytes),
                                new InetSocketAddress(ip, port))).sync();
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("event", "udp_error");
                map.put("code", 3);
                map.put("msg", e.getMessage());
                observable.notifyChanged(map);
            }
        } else {
            //Did not initialize send class

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("event", "udp_error");
            map.put("code", 4);
            map.put("msg", "channel = null");
            observable.notifyChanged(map);
        }
        return -1;
    }


    /**
     * The port is stored before binding so that sendBytes targets it even if the bind fails.
     */
    public void start(final int bindPort, final int port) {
        this.port = port;

        Bootstrap bootstrap = new Bootstrap();
        eventLoopGroup = new NioEventLoopGroup();
        // SO_BROADCAST lets sends reach broadcast addresses, and SO_REUSEADDR allows binding a
        // port another socket still holds.
        bootstrap.group(eventLoopGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(new ChannelInitializer<NioDatagramChannel>() {
                    @Override
                    protected void initChannel(NioDatagramChannel ch)
                            throws Exception {
                        // Every handler gets the same observable, so UDP observers see parsed
                        // replies too.
                        ch.pipeline().addLast(
                                new UdpInboundHandler(observable)
                        );
                    }
                });
        try {
            // 绑定端口
            channel = bootstrap.bind(bindPort).sync().channel();// 服务器绑定端口监听
            // Blocks the calling thread for as long as the channel stays open.
            channel.closeFuture().await();
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> map = new HashMap<String, Object>();
            // Errors whose message mentions a failed bind or a port in use get code 1; all others
            // get code 2.
            if (e.getMessage() != null &&
                    (e.getMessage().contains("bind failed") || e.getMessage().contains("already in use"))) {
                map.put("event", "udp_error");
                map.put("code", 1);
            } else {
                map.put("event", "udp_error");
                map.put("code", 2);
            }
            map.put("msg", e.getMessage());
            observable.notifyChanged(map);
        } finally {
            // Runs on close or failure, so the event loop threads never outlive the channel.
            eventLoopGroup.shutdownGracefully();
        }

    }
}
