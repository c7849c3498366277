/*
 * Checks what the Application's start leaves behind: the UDP channel bound to port 3353 with a
 * UdpInboundHandler in its pipeline, the decoded command constants, the activity tracking, the
 * schedule hash and the two AES key sets. Tests that need the handler go through udpHandler, which
 * polls until the channel and its handler exist. The reply test then feeds an encrypted datagram
 * into that channel and reads the result from WifiScanner.scanResults, which the handler fills.
 */
package de.ralteto.rgbled.newmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import cn.calvito.socketmodule.MyWifi;
import cn.calvito.socketmodule.SocketApp;
import cn.calvito.socketmodule.tcp.TcpClient;
import cn.calvito.socketmodule.udp.UdpChannel;
import cn.calvito.socketmodule.udp.UdpInboundHandler;
import cn.calvito.socketmodule.udp.WifiScanner;
import cn.calvito.socketmodule.xxdata.AESUtil;

import com.syvara.wificonnhelperlib.utils.WifiVisibility;

import de.ralteto.rgbled.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class AppStartTest extends AppTestBase {

    /**
     * Polls up to 100 times at 50 ms, about 5 s, until the channel is bound and its pipeline holds
     * a UdpInboundHandler. If the channel never appears, the last line throws
     * NullPointerException; if only the handler is missing, it returns null.
     */
    static UdpInboundHandler udpHandler() throws InterruptedException {
        for (int i = 0; i < 100 && (UdpChannel.getInstance().channel == null
                || UdpChannel.getInstance().channel.pipeline().get(UdpInboundHandler.class) == null); i++) {
            Thread.sleep(50);
        }
        return UdpChannel.getInstance().channel.pipeline().get(UdpInboundHandler.class);
    }

    @Test
    public void startDecodesConstantsOnceAndBindsUdp() throws Exception {
        // The Robolectric application is APP.instance2 itself, so the start under test is APP's.
        assertSame(APP.instance2, RuntimeEnvironment.getApplication());
        UdpInboundHandler handler = udpHandler();
        // The app listens on UDP 3353; the reply test below sends to that port.
        assertEquals(3353, ((java.net.InetSocketAddress) UdpChannel.getInstance().channel.localAddress()).getPort());
        // The scan prefix and EncodedStrings.encodedLowerB are the same constant, each decoded once.
        assertEquals(EncodedStrings.encodedLowerB, UdpInboundHandler.commandPrefix);
        // Decrypting the already decoded text gives a different string, so a second decode would
        // change the constant.
        assertNotEquals(EncodedStrings.encodedLowerB, TcpClient.decrypt(EncodedStrings.encodedLowerB));
        assertEquals(EncodedStrings.readyResponse, EncodedStrings.upgradeCheckReply);
        // The reply test below appends this marker to the text it sends.
        assertTrue(handler.updateMarker.length() > 0);
    }

    @Test
    public void encryptedUdpReplyOfAControllerUpdatesTheScanResults() throws Exception {
        UdpInboundHandler handler = udpHandler();
        // Slash-separated fields: index 2 ends up as the BSSID and index 4 as the SSID, as the
        // assertions below check; the other x fields are filler.
        String reply = "x/x/A1B2C3D4E5F6/x/Lamp-1/" + handler.updateMarker;
        // Sealed with the receive key and IV, the pair aesInfo holds for what the app receives.
        byte[] data = AESUtil.encrypt(SocketApp.instance.aesInfo.receiveKey, SocketApp.instance.aesInfo.receiveIv, reply.getBytes());
        // Port 0 takes any free loopback port; try-with-resources closes the socket once the
        // datagram is sent.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 3353));
        }
        // Waits up to 100 × 20 ms because the handler adds the result asynchronously.
        for (int i = 0; i < 100 && WifiScanner.scanResults.isEmpty(); i++) {
            Thread.sleep(20);
        }
        MyWifi found = WifiScanner.scanResults.get(0);
        assertEquals("A1B2C3D4E5F6", found.BSSID);
        assertEquals("Lamp-1", found.SSID);
        // capabilities holds the sender's address, not a field of the text.
        assertEquals("127.0.0.1", found.capabilities);
    }

    @Test
    public void trackerFollowsTheVisibleActivitiesAndFinishesThem() {
        // Driving the activity through create, start and resume fires the lifecycle callbacks that
        // ActivityTracker and WifiVisibility follow.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        assertTrue(ActivityTracker.isVisible());
        assertTrue(WifiVisibility.getInstance().isVisible());
        assertEquals(controller.get().getLocalClassName(), APP.instance2.activityTracker.currentActivityName);
        controller.pause().stop();
        assertFalse(ActivityTracker.isVisible());
        assertFalse(WifiVisibility.getInstance().isVisible());
        // The activity is already stopped, yet finishAll still finishes it, so stopping does not
        // drop it from the tracker.
        ActivityTracker.finishAll();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void scheduleHashNoticesAnEditUntilUpdated() {
        DayModeManager manager = DayModeManager.getInstance();
        assertTrue(manager.isUnchanged());
        // Changing the week field of the day mode at index 2 makes the stored hash differ;
        // updateHash then stores the new one.
        manager.getDayModes().get(2).setWeek("2x");
        assertFalse(manager.isUnchanged());
        manager.updateHash();
        assertTrue(manager.isUnchanged());
    }

    @Test
    public void base64OfTheControllerLinkRoundTrips() throws Exception {
        // AES output is a whole number of 16-byte blocks; the 5 bytes of "1-2-3" fill one block.
        byte[] sealed = AESUtil.encrypt(SocketApp.instance.aesInfo.sendKey, SocketApp.instance.aesInfo.sendIv, "1-2-3".getBytes());
        assertEquals(0, sealed.length % 16);
        // A Base64 round trip with flags 0 leaves the bytes whole. aesInfo2's send key and IV must
        // open what aesInfo's send key and IV sealed.
        assertEquals("1-2-3", cn.calvito.socketmodule.xxdata.AesCipher.decrypt(
                APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, Base64.decode(Base64.encodeToString(sealed, 0), 0)));
    }
}
