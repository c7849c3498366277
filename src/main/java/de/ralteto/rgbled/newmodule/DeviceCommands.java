/*
 * Every public method builds a text command and hands it to one private send. That send encrypts
 * the command with the shared key and IV held by SocketApp.instance and delivers it over TCP.
 * Commands with arguments go through the three-argument send, which adds the "-" separator, while
 * sendCommand passes text the caller built whole. The key and IV must be set in
 * SocketApp.instance.aesInfo before any call.
 */
package de.ralteto.rgbled.newmodule;

import cn.calvito.socketmodule.SocketApp;
import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.tcp.BaseDevice;
import cn.calvito.socketmodule.xxdata.AESUtil;

/**
 * The commands sent to a controller. Each message is one command constant of EncodedStrings,
 * then its arguments, each after a "-"; it is encrypted with the send key as the heartbeat is
 * and sent to the device's IP (the registry is keyed by IP). The result is that of
 * SocketFacade.sendTcp: 0 when a connected client took it, -1 otherwise.
 */
public class DeviceCommands {

    private static int send(String command, BaseDevice device) {
        try {
            // getBytes uses the platform default charset, so non-ASCII arguments such as network
            // names are sent in that encoding.
            byte[] bytes = AESUtil.encrypt(SocketApp.instance.aesInfo.sendKey, SocketApp.instance.aesInfo.sendIv, command.getBytes());
            return SocketFacade.getInstance().sendTcp(bytes, device.getIp());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static int send(String command, String arguments, BaseDevice device) {
        // Example: a command "X" with arguments "1-0" is sent as "X-1-0"; the arguments are
        // neither checked nor escaped.
        return send(command + "-" + arguments, device);
    }

    /** First message after connecting; carries the phone's time (HHmmss and weekday). */
    public static int sendKeyExchange(BaseDevice device) {
        return send(EncodedStrings.encodedLowerA, TimeUtils.formatTimeWithWeekday(), device);
    }

    /** Asks for the status; the same request as the heartbeat. */
    public static int sendHandshake(BaseDevice device) {
        return send(EncodedStrings.encodedLowerZ, device);
    }

    public static int sendReset(BaseDevice device) {
        return send(EncodedStrings.encodedLowerC, device);
    }

    /** Sends a command the caller has built whole. */
    public static int sendCommand(String command, BaseDevice device) {
        return send(command, device);
    }

    /** Device type: "1" single colour, "8" colour. */
    public static int sendDeviceType(String deviceType, BaseDevice device) {
        return send(EncodedStrings.encodedLowerD, deviceType, device);
    }

    /** Acclimatization: "1" on, "0" off. */
    public static int sendAcclimatize(String acclimatize, BaseDevice device) {
        return send(EncodedStrings.encodedLowerF, acclimatize, device);
    }

    /** "runMode-power": the run mode (0 manual) and automatic mode on or off. */
    public static int sendRunModeAndPower(String modeAndPower, BaseDevice device) {
        return send(EncodedStrings.encodedLowerH, modeAndPower, device);
    }

    /** "flash-lunch-startH-startM-endH-endM-shift-shiftH-shiftM" of the automatic modes. */
    public static int sendAutoModeOptions(String options, BaseDevice device) {
        return send(EncodedStrings.encodedLowerJ, options, device);
    }

    /** Live lamp values "power-white-yellow-red-green-blue". */
    public static int sendLampValues(String lamp, BaseDevice device) {
        return send(EncodedStrings.encodedLowerM, lamp, device);
    }

    /** Writes text into the controller's store at the offset. */
    public static int sendStoreWrite(int offset, String value, BaseDevice device) {
        // Example: offset 10 and value "abc" add "10-abc" after the command.
        return send(EncodedStrings.encodedLowerN, offset + "-" + value, device);
    }

    /** Reads length characters of the store from the offset. */
    public static int sendStoreRead(int offset, int length, BaseDevice device) {
        // Example: offset 0 and length 32 build "0-32", which goes through the overload below.
        return sendStoreRead(offset + "-" + length, device);
    }

    /** Reads the store; the request as "offset-length". */
    public static int sendStoreRead(String offsetAndLength, BaseDevice device) {
        return send(EncodedStrings.encodedLowerP, offsetAndLength, device);
    }

    /** One line of a day's schedule. */
    public static int sendScheduleLine(String line, BaseDevice device) {
        return send(EncodedStrings.encodedLowerR, line, device);
    }

    /** One line of a day's lightning. */
    public static int sendLightningLine(String line, BaseDevice device) {
        return send(EncodedStrings.encodedLowerS, line, device);
    }

    /** The controller's own network: "name-password-channel-encryption-hidden". */
    public static int sendOwnNetwork(String settings, BaseDevice device) {
        return send(EncodedStrings.encodedLowerT, settings, device);
    }

    /** Sets the router network the controller keeps, with the flag whether to join it. */
    public static int sendRouterNetwork(String ssid, String password, boolean join, BaseDevice device) {
        // The join flag becomes "1" or "0". With ssid "home" and password "pw" the arguments read
        // "home-pw-1", so a "-" inside either value cannot be told from a separator.
        return send(EncodedStrings.encodedLowerU, ssid + "-" + password + "-" + (join ? "1" : "0"), device);
    }

    /** Joins a router network; the lengths let the controller split names that hold "-". */
    public static int sendJoinRouter(int ssidLength, int passwordLength, String ssid, String password, BaseDevice device) {
        // Example: ssid "my-net" (6) and password "pw" (2) give "6-2-my-net-pw"; the counts tell
        // where each value ends.
        return send(EncodedStrings.encodedLowerV, ssidLength + "-" + passwordLength + "-" + ssid + "-" + password, device);
    }
}
