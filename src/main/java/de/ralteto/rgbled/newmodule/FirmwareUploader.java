/*
 * A single worker thread reads the whole image into memory, then walks it in fixed pieces. For
 * each piece it sends one command and blocks until the matching answer comes back. Answers arrive
 * through update, which the socket layer calls for the device's IP, and reach the worker through
 * the blocking queue. Observing starts before the first send and always ends in finally, and any
 * failure stops the upload at that piece.
 */
package de.ralteto.rgbled.newmodule;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.tcp.BaseDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Uploads a firmware image from a raw resource to the connected controller, on its own thread.
 * Each piece goes as encodedUpperB-offset-(the piece in Base64), and the controller answers
 * encodedUpperC-(bytes it holds); the last message, encodedUpperD-length-md5, is answered
 * encodedUpperE-1 when the controller holds the whole image. The handler gets what 5 with
 * "read,total" after each piece and "finish" at the end, or what -1 when the device is not
 * connected, a write or the connection fails, or the expected answer does not come in time.
 */
public class FirmwareUploader implements Observer {

    /**
     * Raw bytes per piece; Base64 makes each one about a third larger. Example: a 1300-byte image
     * goes as pieces at offsets 0, 512 and 1024, and the expected answers report 512, 1024 and
     * 1300.
     */
    private static final int PIECE = 512;
    /**
     * Milliseconds to wait for the expected answer to one command, counted from its sending,
     * however many other answers arrive meanwhile.
     */
    private static final int ANSWER_TIMEOUT = 5000;

    private final Context context;
    private final BaseDevice device;
    private final Handler handler;
    private final int rawResourceId;
    /** The controller's answers, or the event map of a lost connection. */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    /**
     * fromFile and filePath would name an image file to send instead of the resource; the only
     * caller passes false and null, so they are kept as passed and not used.
     */
    public FirmwareUploader(Context context, BaseDevice device, Handler handler, int rawResourceId, boolean fromFile, String filePath) {
        this.context = context;
        this.device = device;
        this.handler = handler;
        this.rawResourceId = rawResourceId;
    }

    public void start() {
        // Runs off the caller's thread because each send can block for up to the timeout.
        new Thread(this::upload).start();
    }

    private void upload() {
        SocketFacade.getInstance().addDeviceObserver(device.getIp(), this);
        try {
            byte[] image = readImage();
            for (int offset = 0; offset < image.length; offset += PIECE) {
                int end = Math.min(offset + PIECE, image.length);
                String piece = Base64.encodeToString(Arrays.copyOfRange(image, offset, end), Base64.NO_WRAP);
                send(EncodedStrings.encodedUpperB + "-" + offset + "-" + piece, EncodedStrings.encodedUpperC + "-" + end);
                // Progress is reported only after the controller has confirmed the piece, for
                // example "512,1300".
                handler.obtainMessage(5, end + "," + image.length).sendToTarget();
            }
            send(EncodedStrings.encodedUpperD + "-" + image.length + "-" + Md5Util.md5(image), EncodedStrings.encodedUpperE + "-1");
            handler.obtainMessage(5, "finish").sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            handler.obtainMessage(-1).sendToTarget();
        } finally {
            SocketFacade.getInstance().removeDeviceObserver(device.getIp(), this);
        }
    }

    private byte[] readImage() throws IOException {
        try (InputStream in = context.getResources().openRawResource(rawResourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** Sends the command and waits for an answer ending with the expected one; others are skipped. */
    private void send(String command, String expected) throws Exception {
        // Drops answers left over from an earlier command so they cannot be taken for this one.
        answers.clear();
        if (DeviceCommands.sendCommand(command, device) != 0) {
            throw new IOException("not connected");
        }
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT;
        while (true) {
            // Once the deadline has passed, the wait is zero or negative and poll returns null at
            // once, which ends in the exception below.
            Object answer = answers.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // Both a null from a timeout and a Map from a lost connection fail the upload.
            if (!(answer instanceof String)) {
                throw new IOException("no answer: " + answer);
            }
            if (((String) answer).endsWith(expected)) {
                return;
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Map map = (Map) data;
        if ("receive".equals(map.get("event"))) {
            // Decodes with the platform default charset. Only "receive", "error" and "end" events
            // are queued; others are ignored.
            answers.add(new String((byte[]) map.get("msg")));
        } else if ("error".equals(map.get("event")) || "end".equals(map.get("event"))) {
            answers.add(map);
        }
    }
}
