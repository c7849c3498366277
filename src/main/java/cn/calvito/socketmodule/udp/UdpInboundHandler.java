/*
 * Turns each received datagram into scan results. The payload is copied out. If it holds the plain
 * marker it is used as is, and otherwise it is decrypted with the receive key. A text holding the
 * update marker is split on "/" and handed to WifiScanner, and an "update_list" event follows. The
 * markers and the scan command prefix are stored encoded and decoded with TcpClient.decrypt when a
 * handler is built.
 */
package cn.calvito.socketmodule.udp;

import cn.calvito.socketmodule.SocketApp;
import cn.calvito.socketmodule.base.NotifyingObservable;
import cn.calvito.socketmodule.tcp.TcpClient;
import cn.calvito.socketmodule.xxdata.AESUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.ReferenceCountUtil;

import java.util.HashMap;
import java.util.Map;

public class UdpInboundHandler extends SimpleChannelInboundHandler<io.netty.channel.socket.DatagramPacket> {

    private static final String encodedCommandPrefix = "TClaSlJW";
    /** Encoded until the first handler is made; each handler decodes it from the encoded form. */
    public static String commandPrefix = encodedCommandPrefix;
    public String plainMarker = "TCk=";
    public String updateMarker = "TClaSlM=";
    private NotifyingObservable listener;

    public UdpInboundHandler(NotifyingObservable listener) {
        // Needs SocketApp.aesKey, so handlers can only be built after the application starts.
        plainMarker = TcpClient.decrypt(plainMarker);
        updateMarker = TcpClient.decrypt(updateMarker);
        commandPrefix = TcpClient.decrypt(encodedCommandPrefix);
        this.listener = listener;
    }

    /**
     * Texts without the update marker are ignored and produce no event.
     */
    private void handleUpdate(byte[] bytes, String ip) {
        String text = new String(bytes);
        if (text.contains(updateMarker)) {
            WifiScanner.parseScanResult(text.split("/"), ip);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("event", "update_list");
            listener.notifyChanged(map);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket datagramPacket) {

        byte[] bytes;

        // InetAddress.toString gives "host/address"; with no host name resolved it starts with
        // "/", which substring(1) removes.
        String ip = datagramPacket.sender().getAddress().toString().substring(1);
        ByteBuf content = null;

        // A copy is read and released here; the original packet is released by
        // SimpleChannelInboundHandler after this method returns.
        content = datagramPacket.copy().content();

        if (content == null || content.readableBytes() <= 0) {
            ReferenceCountUtil.release(content);
            return;
        }
        bytes = new byte[content.readableBytes()];
        content.readBytes(bytes);
        content.release();
        boolean isPlain;
        try {
            // A decryption failure is only printed and the datagram is dropped.
            isPlain = new String(bytes).contains(plainMarker);

            if (isPlain) {
                handleUpdate(bytes, ip);
            } else {
                handleUpdate(AESUtil.decrypt(SocketApp.instance.aesInfo.receiveKey, SocketApp.instance.aesInfo.receiveIv, bytes), ip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
