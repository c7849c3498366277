/*
 * Drives the app's socket code against the StandInController instances that ControllerTestBase
 * starts. It covers a UDP scan, a TCP connection with key exchange and handshake, a command and
 * its status reply, a send followed at once by a disconnect, and a connection to an address where
 * nothing listens. Events reach the test through the base's observer and await. Replies are picked
 * by a part of their decoded text, so the last test checks that no reply constant contains
 * another.
 */
package de.ralteto.rgbled.newmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.calvito.socketmodule.HostAddresses;
import cn.calvito.socketmodule.MyWifi;
import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.tcp.BaseDevice;
import cn.calvito.socketmodule.udp.WifiScanner;

import io.netty.buffer.UnpooledByteBufAllocator;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import standin.ControllerTestBase;

public class ControllerProtocolTest extends ControllerTestBase {

    @Test
    public void scanFindsTheController() throws Exception {
        // An unpooled allocator with metrics, preferring direct buffers, lets the test count the
        // bytes still held by buffers the channel read into.
        UnpooledByteBufAllocator buffers = new UnpooledByteBufAllocator(true);
        udpChannel().config().setAllocator(buffers);
        SocketFacade.getInstance().addUdpObserver(observer);
        WifiScanner.startScan();
        await("update_list");
        // every buffer a reply was read into is given back
        assertTrue(waitFor(() -> buffers.metric().usedDirectMemory() + buffers.metric().usedHeapMemory() == 0, 1000));
        MyWifi found = WifiScanner.scanResults.get(0);
        // The result comes from lan, the controller at the scan address, not from ap.
        assertEquals(lan.mac, found.BSSID);
        assertEquals(lan.name, found.SSID);
        assertEquals(lan.host, found.capabilities);
    }

    /** As the controller list connects to a controller in its access-point mode. */
    @Test
    public void connectReachesControlReady() throws Exception {
        connect(new BaseDevice().getIp());
        DeviceCommands.sendKeyExchange(info);
        // The key-exchange reply carries the controller's version; dispatch stores it in info.
        MessageParser.dispatch(reply(EncodedStrings.upgradeCheckReply));
        assertEquals(ap.version, info.getVersion());
        DeviceCommands.sendHandshake(info);
        // reply waits for a receive event holding controlReadyReply and fails the test if none
        // comes within 5 s.
        reply(EncodedStrings.controlReadyReply);
    }

    @Test
    public void commandChangesTheControllerAndInfo() throws Exception {
        connect(ap.host);
        DeviceCommands.sendRunModeAndPower("3-0", info);
        // Dispatching the status reply copies run mode 3 and auto power 0, the fields of "3-0",
        // into info. The controller changed its own runMode from the same command.
        MessageParser.dispatch(reply(EncodedStrings.encodedUpperA));
        assertEquals("3", ap.runMode);
        assertEquals("3", info.getRunMode());
        assertFalse(info.getCurrentAutoModePower());
    }

    /** As a screen sends and then leaves: a thread that ends by an uncaught error ends the app on a phone. */
    @Test
    public void sendJustBeforeDisconnectEndsNoThread() throws Exception {
        connect(ap.host);
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
        // Collects errors from any thread that dies by an uncaught exception instead of passing
        // them to the default handler; finally puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            DeviceCommands.sendHandshake(info);
            SocketFacade.getInstance().disconnectDevice(ap.host);
            // Gives any thread still writing or reading half a second to fail.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(phone);
        }
        assertEquals(Collections.emptyList(), uncaught);
    }

    @Test
    public void noControllerGivesError7() throws Exception {
        // Host 2 of the access-point network, where neither controller listens.
        info.setIp(HostAddresses.apNetwork() + ".2");
        SocketFacade.getInstance().connectDevice(info, observer);
        // The error event carries code 7 for this failed connection.
        assertEquals(7, await("error").get("code"));
    }

    /** No reply of one role holds the reply of another, so contains tells them apart. */
    @Test
    public void replyRolesAreDistinct() {
        String[] roles = {EncodedStrings.upgradeCheckReply, EncodedStrings.encodedUpperA, EncodedStrings.handshakeReply,
                EncodedStrings.renameAck, EncodedStrings.sendAck, EncodedStrings.lightningAck, EncodedStrings.chunkAck,
                EncodedStrings.dataResponse, EncodedStrings.encodedUpperC, EncodedStrings.encodedUpperE};
        for (int i = 0; i < roles.length; i++) {
            for (int j = 0; j < roles.length; j++) {
                // The check is skipped when i equals j, since each role contains itself.
                assertFalse("roles " + i + " and " + j, i != j && roles[i].contains(roles[j]));
            }
        }
    }
}
