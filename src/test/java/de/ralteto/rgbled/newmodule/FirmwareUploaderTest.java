/*
 * Runs FirmwareUploader against the access-point controller and reads what it reports through a
 * Handler on a HandlerThread of its own. Each message arrives in the messages queue as "what obj":
 * 5 with "sent,total" after each chunk, then "5 finish", or -1 on failure.
 */
package de.ralteto.rgbled.newmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;

import cn.calvito.socketmodule.HostAddresses;

import de.ralteto.rgbled.le.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ControllerTestBase;

public class FirmwareUploaderTest extends ControllerTestBase {

    private final HandlerThread thread = new HandlerThread("upload");
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    private String upload() throws InterruptedException {
        thread.start();
        // The callback turns each Message into its what and obj joined by a space, so the test
        // compares plain strings.
        Handler handler = new Handler(thread.getLooper(), message -> messages.add(message.what + " " + message.obj));
        new FirmwareUploader(RuntimeEnvironment.getApplication(), info, handler, R.raw.u101a, false, null).start();
        // Returns the first message, or null after 5 s.
        return messages.poll(5, TimeUnit.SECONDS);
    }

    @After
    public void quit() {
        thread.quit();
    }

    @Test
    public void uploadReportsProgressAndTheControllerHoldsTheImage() throws Exception {
        String newVersion = ap.version;
        // Swaps the last two characters of the version for 00, so the controller reports an older
        // version until a whole image arrives.
        ap.version = newVersion.substring(0, newVersion.length() - 2) + "00";
        connect(ap.host);
        byte[] image = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.u101a).readAllBytes();
        String message = upload();
        // Progress steps by 512 bytes. For a 1300-byte image the messages are 512,1300 and
        // 1024,1300, then 1300,1300 after the loop.
        for (int read = Math.min(512, image.length); read < image.length; read = Math.min(read + 512, image.length)) {
            assertEquals("5 " + read + "," + image.length, message);
            message = messages.poll(5, TimeUnit.SECONDS);
        }
        assertEquals("5 " + image.length + "," + image.length, message);
        assertEquals("5 finish", messages.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(image, ap.firmware);
        assertEquals(newVersion, ap.version);
    }

    @Test
    public void uploadWithoutConnectionFails() throws Exception {
        info.setIp(HostAddresses.apNetwork() + ".2");
        // A -1 with a null obj: the upload could not reach a controller.
        assertEquals("-1 null", upload());
    }
}
