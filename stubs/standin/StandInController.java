package standin;

import android.util.Base64;

import cn.calvito.socketmodule.SocketApp;
import cn.calvito.socketmodule.tcp.TcpClient;
import cn.calvito.socketmodule.udp.UdpInboundHandler;
import cn.calvito.socketmodule.xxdata.AESUtil;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.EncodedStrings;
import de.ralteto.rgbled.newmodule.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A STAND-IN for the LED controller, not the device: it lets the app's code run on this machine.
 * It listens on one loopback address only, UDP 3343 (the scan) and TCP 3333 (commands), and
 * answers each message once from the controller state it keeps in its public fields, changing
 * that state as the command asks. Command and reply texts are the app's own constants, decoded at
 * run time by the app (EncodedStrings; Settings' and PowerAct's own ones read from a fresh
 * instance and decoded with TcpClient.decrypt, when those screens are in the build); the keys are
 * the app's. It runs where the app runs (Robolectric), after APP.onCreate.
 * Start: new StandInController(address, name, mac, version).start(); stop() closes its sockets.
 */
public class StandInController {

    public final String host;
    public volatile String name;
    public final String mac;
    public volatile String version;
    public final String factoryPassword = "12345678";
    public volatile String password = factoryPassword;
    /** The phone's time, "HHmmss" and the weekday, as the key exchange set it. */
    public volatile String clock = "";
    public volatile String runMode = "1", autoModePower = "1", currentAutoModePower = "1";
    public volatile String flashPower = "0", lunchPower = "0", lunchStartTime = "720", lunchEndTime = "780";
    public volatile String shiftTimePower = "0", shiftTime = "0", acclimatizesPower = "0", deviceType = "8";
    public volatile String lampPower = "1", white = "0", yellow = "0", red = "0", green = "0", blue = "0", brightness = "100";
    public volatile String channel = "6", encryption = "4", hidden = "0";
    /** "0" no router network, "5" joined, "2" refused (a password under 8 characters). */
    public volatile String wifiFlag = "0", wifiName = "", wifiPassword = "";
    /** Router networks in reach, by name, with their passwords; while empty, any network joins. */
    public final Map<String, String> routers = new java.util.concurrent.ConcurrentHashMap<>();
    /** Settings' power supply index and PowerAct's last test values (power, mode, auto, 3 values). */
    public volatile String powerIndex = "0";
    public volatile String[] powerTest = {"1", "0", "1", "160", "160", "160"};
    /** The schedule lines by "week-index", and the schedule store ("0000": nothing stored). */
    public final Map<String, String> dayLines = new TreeMap<>(), lightningLines = new TreeMap<>();
    public final StringBuilder store = new StringBuilder("0000");
    /** The image being received, and the last one received whole. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public volatile byte[] firmware;

    private final UdpInboundHandler markers = new UdpInboundHandler(null);
    private final String[] commands = {EncodedStrings.encodedLowerA, EncodedStrings.encodedLowerC,
            EncodedStrings.encodedLowerD, EncodedStrings.encodedLowerF, EncodedStrings.encodedLowerH,
            EncodedStrings.encodedLowerJ, EncodedStrings.encodedLowerM, EncodedStrings.encodedLowerN,
            EncodedStrings.encodedLowerP, EncodedStrings.encodedLowerR, EncodedStrings.encodedLowerS,
            EncodedStrings.encodedLowerT, EncodedStrings.encodedLowerU, EncodedStrings.encodedLowerV,
            EncodedStrings.encodedLowerZ, EncodedStrings.encodedUpperB, EncodedStrings.encodedUpperD};
    /** queryCommand, powerPrefix, powerCommandPrefix; null without the screen. */
    private final String[] settings = screenTexts("de.ralteto.rgbled.activity.Settings", "queryCommand", "powerPrefix", "powerCommandPrefix");
    /** initCommand, colorCommandTemplate, responsePrefix; null without the screen. */
    private final String[] powerAct = screenTexts("de.ralteto.rgbled.activity.PowerAct", "initCommand", "colorCommandTemplate", "responsePrefix");
    private final List<java.io.Closeable> sockets = new ArrayList<>();

    public StandInController(String host, String name, String mac, String version) {
        this.host = host;
        this.name = name;
        this.mac = mac;
        this.version = version;
    }

    public StandInController start() throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, 3333));
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(host, 3343));
        sockets.add(server);
        sockets.add(udp);
        new Thread(() -> accept(server), "stand-in tcp " + host).start();
        new Thread(() -> answerScans(udp), "stand-in udp " + host).start();
        return this;
    }

    public synchronized void stop() throws Exception {
        for (java.io.Closeable socket : sockets) {
            socket.close();
        }
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    sockets.add(socket);
                }
                new Thread(() -> serve(socket), "stand-in connection " + host).start();
            } catch (Exception e) {
                // closed by stop()
            }
        }
    }

    /**
     * One answer per message. A read may hold more than one message or part of one: a message
     * ends at the first 16-byte boundary up to which the bytes decrypt.
     */
    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[65536];
            byte[] data = new byte[0];
            for (int read; (read = in.read(buffer)) > 0; ) {
                int length = data.length;
                data = Arrays.copyOf(data, length + read);
                System.arraycopy(buffer, 0, data, length, read);
                int from = 0;
                for (int to = 16; to <= data.length; to += 16) {
                    String text = decrypt(Arrays.copyOfRange(data, from, to));
                    if (text != null) {
                        from = to;
                        String answer = answer(text);
                        // The app takes these two whole (equals; Integer.valueOf), so no padding.
                        boolean whole = answer.equals(EncodedStrings.handshakeReply) || settings != null && answer.startsWith(settings[1]);
                        out.write(encrypt(answer, "/C", !whole));
                        out.flush();
                        // The app takes one read as one message: a pause keeps answers apart.
                        Thread.sleep(20);
                    }
                }
                data = Arrays.copyOfRange(data, from, data.length);
            }
        } catch (Exception e) {
            // closed
        }
    }

    private void answerScans(DatagramSocket udp) {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String text = decrypt(Arrays.copyOf(buffer, packet.getLength()));
                if (text != null && text.startsWith(UdpInboundHandler.commandPrefix)) {
                    byte[] reply = encrypt(placed("/", markers.updateMarker, mac + "/" + host + "/" + name, version), markers.plainMarker, true);
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                // closed by stop()
            }
        }
    }

    /** Carries out the command and gives the answer. */
    synchronized String answer(String text) {
        if (settings != null && text.equals(settings[0])) {
            return settings[1] + "-" + powerIndex;
        }
        if (settings != null && text.matches(Pattern.quote(settings[2]) + "\\d+")) {
            powerIndex = text.substring(settings[2].length());
            return settings[1] + "-" + powerIndex;
        }
        if (powerAct != null && text.equals(powerAct[0])) {
            return placed("-", powerAct[2], powerTest[3] + "-" + powerTest[4] + "-" + powerTest[5], powerTest[0], powerTest[1], powerTest[2]);
        }
        Matcher colour = powerAct == null ? null : Pattern.compile(Pattern.quote(powerAct[1])
                .replaceAll("%(\\d+\\$)?s", Matcher.quoteReplacement("\\E(\\d+)\\Q"))).matcher(text);
        if (colour != null && colour.matches()) {
            powerTest = new String[]{colour.group(1), colour.group(2), colour.group(3), colour.group(4), colour.group(5), colour.group(6)};
            return answer(powerAct[0]);
        }
        String command = "";
        for (String c : commands) {
            if ((text.equals(c) || text.startsWith(c + "-")) && c.length() > command.length()) {
                command = c;
            }
        }
        String arguments = text.length() > command.length() ? text.substring(command.length() + 1) : "";
        String[] f = arguments.split("-");
        if (command.equals(EncodedStrings.encodedLowerA)) {
            clock = arguments;
            return EncodedStrings.upgradeCheckReply + "-" + version;
        } else if (command.equals(EncodedStrings.encodedLowerD)) {
            deviceType = arguments;
        } else if (command.equals(EncodedStrings.encodedLowerF)) {
            acclimatizesPower = arguments;
        } else if (command.equals(EncodedStrings.encodedLowerH)) {
            runMode = f[0];
            autoModePower = "0".equals(f[0]) ? "0" : "1";
            currentAutoModePower = f[1];
        } else if (command.equals(EncodedStrings.encodedLowerJ)) {
            flashPower = f[0];
            lunchPower = f[1];
            lunchStartTime = minutes(f[2], f[3]);
            lunchEndTime = minutes(f[4], f[5]);
            shiftTimePower = f[6];
            shiftTime = minutes(f[7], f[8]);
        } else if (command.equals(EncodedStrings.encodedLowerM)) {
            lampPower = f[0];
            white = f[1];
            yellow = f[2];
            red = f[3];
            green = f[4];
            blue = f[5];
        } else if (command.equals(EncodedStrings.encodedLowerN)) {
            int offset = Integer.parseInt(f[0]);
            String value = arguments.substring(f[0].length() + 1);
            store.setLength(Math.max(store.length(), offset + value.length()));
            store.replace(offset, offset + value.length(), value);
            return EncodedStrings.chunkAck;
        } else if (command.equals(EncodedStrings.encodedLowerP)) {
            int offset = Math.min(Integer.parseInt(f[0]), store.length());
            String payload = store.substring(offset, Math.min(offset + Integer.parseInt(f[1]), store.length()));
            return placed("-", EncodedStrings.dataResponse, payload, f[0]);
        } else if (command.equals(EncodedStrings.encodedLowerR)) {
            dayLines.put(f[0] + "-" + f[2], arguments);
            return EncodedStrings.sendAck;
        } else if (command.equals(EncodedStrings.encodedLowerS)) {
            lightningLines.put(f[0] + "-" + f[2], arguments);
            return EncodedStrings.lightningAck;
        } else if (command.equals(EncodedStrings.encodedLowerT)) {
            name = f[0];
            password = f[1];
            channel = f[2];
            encryption = f[3];
            hidden = f[4];
            return EncodedStrings.renameAck;
        } else if (command.equals(EncodedStrings.encodedLowerU)) {
            join(f[0], f[1], "1".equals(f[2]));
            return EncodedStrings.handshakeReply;
        } else if (command.equals(EncodedStrings.encodedLowerV)) {
            int at = f[0].length() + f[1].length() + 2;
            int passwordAt = at + Integer.parseInt(f[0]) + 1;
            join(arguments.substring(at, passwordAt - 1), arguments.substring(passwordAt, passwordAt + Integer.parseInt(f[1])), true);
        } else if (command.equals(EncodedStrings.encodedUpperB)) {
            int offset = Integer.parseInt(f[0]);
            if (offset == 0) {
                received.reset();
            }
            if (offset == received.size()) {
                received.writeBytes(Base64.decode(f[1], Base64.NO_WRAP));
            }
            return EncodedStrings.encodedUpperC + "-" + received.size();
        } else if (command.equals(EncodedStrings.encodedUpperD)) {
            boolean whole = Integer.parseInt(f[0]) == received.size() && Md5Util.md5(received.toByteArray()).equals(f[1]);
            if (whole) {
                firmware = received.toByteArray();
                version = APP.instance2.getString(R.string.device_version);
            }
            return EncodedStrings.encodedUpperE + "-" + (whole ? "1" : "0");
        }
        // encodedLowerC and encodedLowerZ ask for the status alone; the others above change it.
        return EncodedStrings.encodedUpperA + "-" + String.join("-", runMode, autoModePower, currentAutoModePower,
                password.equals(factoryPassword) ? "1" : "0", flashPower, lunchPower, lunchStartTime, lunchEndTime,
                shiftTimePower, shiftTime, acclimatizesPower, deviceType, white, yellow, red, green, blue, brightness,
                wifiFlag, channel, encryption, hidden, "5".equals(wifiFlag) ? host : "", name, wifiName);
    }

    private void join(String ssid, String password, boolean join) {
        wifiName = ssid;
        wifiPassword = password;
        wifiFlag = !join ? "0" : !routers.isEmpty() && !routers.containsKey(ssid) ? "0"
                : password.length() >= 8 && password.equals(routers.getOrDefault(ssid, password)) ? "5" : "2";
    }

    private static String minutes(String hours, String minutes) {
        return String.valueOf(Integer.parseInt(hours) * 60 + Integer.parseInt(minutes));
    }

    /**
     * The constant, then the lead fields and the rest, joined by the separator; as many lead fields
     * are left out as the constant holds separators, so the rest starts at index lead.length + 1
     * of the answer split on the separator, whatever the constant holds.
     */
    private static String placed(String separator, String constant, String rest, String... lead) {
        StringBuilder text = new StringBuilder(constant);
        for (int i = constant.split(Pattern.quote(separator), -1).length - 1; i < lead.length; i++) {
            text.append(separator).append(lead[i]);
        }
        return text.append(separator).append(rest).toString();
    }

    /**
     * Encrypts the text with the receive key. If the bytes would hold the marker by which the app
     * takes a message as plain, and a leading space does no harm, it tries again with one.
     */
    private static byte[] encrypt(String text, String plainMarker, boolean mayPad) throws Exception {
        byte[] bytes = AESUtil.encrypt(SocketApp.instance.aesInfo.receiveKey, SocketApp.instance.aesInfo.receiveIv, text.getBytes());
        return mayPad && new String(bytes).contains(plainMarker) ? encrypt(" " + text, plainMarker, true) : bytes;
    }

    /** The text the app sent, or null if the bytes are not one whole message. */
    private static String decrypt(byte[] bytes) {
        try {
            return new String(AESUtil.decrypt(SocketApp.instance.aesInfo.sendKey, SocketApp.instance.aesInfo.sendIv, bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /** The screen's own constants, decoded, from a fresh instance; null if the screen is not built. */
    private static String[] screenTexts(String screen, String... fields) {
        try {
            Object instance = Class.forName(screen).getDeclaredConstructor().newInstance();
            String[] texts = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Field field = instance.getClass().getDeclaredField(fields[i]);
                field.setAccessible(true);
                texts[i] = TcpClient.decrypt((String) field.get(instance));
            }
            return texts;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
