/*
 * Starts two StandInController instances before each test and stops them after. Tests connect with
 * connect, which points the app's shared Info from DayModeManager at an address and waits for a
 * success event. Every event the socket layer reports lands in the events queue through observer.
 * await takes events off that queue in order and drops those of other kinds, so a test must wait
 * for events in the order they come.
 */
package standin;

import cn.calvito.socketmodule.HostAddresses;
import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.udp.UdpChannel;

import de.ralteto.rgbled.AppTestBase;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.bean.Info;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a stand-in controller at the access-point address and one at the scan address (the
 * addresses the pom sets for tests) around each test. Afterwards it stops them and waits until the
 * app has bound its UDP channel (on its own thread); AppTestBase then closes it and the rest, and
 * the app stops its UDP event loop once the channel is closed. The observer queues every event.
 */
public abstract class ControllerTestBase extends AppTestBase {

    protected StandInController ap;
    protected StandInController lan;
    protected Info info;
    protected final BlockingQueue<Map<?, ?>> events = new LinkedBlockingQueue<>();
    /**
     * Each event is taken as a Map whose keys, such as event, msg and code, await and the tests
     * read.
     */
    protected final Observer observer = (observable, event) -> events.add((Map<?, ?>) event);

    @Before
    public void startStandIns() throws Exception {
        // Both controllers report the version in the app's device_version resource.
        String version = RuntimeEnvironment.getApplication().getString(R.string.device_version);
        ap = new StandInController(HostAddresses.apController(), "Lamp AP", "A0B1C2D3E4F5", version).start();
        // The two MACs differ in their last digit, so scan results tell the controllers apart.
        lan = new StandInController(HostAddresses.broadcast(), "Lamp LAN", "A0B1C2D3E4F6", version).start();
        // This is the app's own Info, so the tests read back what dispatch stores in it.
        info = DayModeManager.getInstance().getInfo();
    }

    @After
    public void stopStandIns() throws Exception {
        ap.stop();
        lan.stop();
        // Called only for its wait of up to 5 s until the channel is bound.
        udpChannel();
    }

    /** The app's UDP channel, once the Application's start has bound it. */
    protected Channel udpChannel() throws InterruptedException {
        // 100 × 50 ms; returns null if the channel is still unbound after that.
        for (int i = 0; i < 100 && UdpChannel.getInstance().channel == null; i++) {
            Thread.sleep(50);
        }
        return UdpChannel.getInstance().channel;
    }

    /** Connects the app's device (Info) at the address and waits for the connection. */
    protected void connect(String ip) throws InterruptedException {
        info.setIp(ip);
        SocketFacade.getInstance().connectDevice(info, observer);
        // Fails the test if no success event comes within 5 s.
        await("success");
    }

    protected Map<?, ?> await(String event) throws InterruptedException {
        return await(event, "");
    }

    /** The next event of the kind within 5 s; for "receive", the next whose text holds the part. */
    protected Map<?, ?> await(String event, String part) throws InterruptedException {
        // Each poll waits up to 5 s, so the limit starts again after every event of another kind;
        // such events are dropped, not put back.
        for (Map<?, ?> e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            // For receive events, msg holds the reply's bytes, decoded with the platform charset
            // and matched by substring. The one-argument await passes an empty part, so any
            // receive event matches it.
            if (event.equals(e.get("event")) && (!"receive".equals(event) || new String((byte[]) e.get("msg")).contains(part))) {
                return e;
            }
        }
        throw new AssertionError("no " + event + " event");
    }

    /** The text of the next reply holding the part, as bytes. */
    protected byte[] reply(String part) throws InterruptedException {
        return (byte[]) await("receive", part).get("msg");
    }
}
