/*
 * Each call to dispatch checks the reply for both known constants independently and copies fields
 * into the Info held by DayModeManager. fieldsAfter locates and splits the fields and returns null
 * unless all expected ones are present, so a short reply never half-updates Info.
 */
package de.ralteto.rgbled.newmodule;

import de.ralteto.rgbled.newmodule.bean.Info;

/**
 * Fills the connected controller's Info from its replies (already decrypted). A reply is its
 * reply constant, then its fields, each after a "-":
 * <ul>
 * <li>upgradeCheckReply: version;</li>
 * <li>encodedUpperA, the status: runMode, autoModePower, currentAutoModePower,
 * defaultPasswordFlag, flashPower, lunchPower, lunchStartTime, lunchEndTime, shiftTimePower,
 * shiftTime, acclimatizesPower, deviceType, white, yellow, red, green, blue, brightness,
 * wifiFlag, channel, encryption, hidden, networdIP, name, wifiName (last, as it may hold "-").</li>
 * </ul>
 * Other replies leave Info as it is.
 */
public class MessageParser {

    /**
     * Must match the number of setters called below, one per status field.
     */
    private static final int STATUS_FIELDS = 25;

    public static void dispatch(byte[] reply) {
        // Decoded with the platform default charset.
        String text = new String(reply);
        Info info = DayModeManager.getInstance().getInfo();
        // Both lookups run on every reply, so a reply that holds both constants updates both
        // parts.
        String[] fields = fieldsAfter(text, EncodedStrings.upgradeCheckReply, 1);
        if (fields != null) {
            info.setVersion(fields[0]);
        }
        fields = fieldsAfter(text, EncodedStrings.encodedUpperA, STATUS_FIELDS);
        if (fields != null) {
            info.setRunMode(fields[0]);
            info.setAutoModePower(fields[1]);
            info.setCurrentAutoModePower(fields[2]);
            info.setDefaultPasswordFlag(fields[3]);
            info.setFlashPower(fields[4]);
            info.setLunchPower(fields[5]);
            info.setLunchStartTime(fields[6]);
            info.setLunchEndTime(fields[7]);
            info.setShiftTimePower(fields[8]);
            info.setShiftTime(fields[9]);
            info.setAcclimatizesPower(fields[10]);
            info.setDeviceType(fields[11]);
            info.setWhite(fields[12]);
            info.setYellow(fields[13]);
            info.setRed(fields[14]);
            info.setGreen(fields[15]);
            info.setBlue(fields[16]);
            info.setBrightness(fields[17]);
            info.setWifiFlag(fields[18]);
            info.setChannel(fields[19]);
            info.setEncryption(fields[20]);
            info.setHidden(fields[21]);
            info.setNetwordIP(fields[22]);
            info.setName(fields[23]);
            info.setWifiName(fields[24]);
        }
    }

    /**
     * The count fields that follow the reply constant in the text, the last taking the rest; null
     * when the text lacks the constant or has fewer fields.
     */
    private static String[] fieldsAfter(String text, String replyConstant, int count) {
        // The constant may sit anywhere in the text; only its first occurrence is used.
        int at = text.indexOf(replyConstant);
        if (at < 0) {
            return null;
        }
        String rest = text.substring(at + replyConstant.length());
        // A constant not followed directly by "-" is treated as absent, even if it appears again
        // later.
        if (!rest.startsWith("-")) {
            return null;
        }
        // The split limit keeps any further "-" inside the last field. Example: constant C, count
        // 2 and text "C-a-b-c" give "a" and "b-c", while "C-a" gives one field and so null.
        String[] fields = rest.substring(1).split("-", count);
        return fields.length == count ? fields : null;
    }

    /**
     * Called before a schedule upload. The parser keeps no state between replies, so there is
     * nothing to clear.
     */
    public static void reset() {
    }
}
