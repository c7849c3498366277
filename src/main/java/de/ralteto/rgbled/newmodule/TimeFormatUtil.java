/*
 * Formats numbers as text: padded hex, hours:minutes:seconds, dotted IP addresses, and the
 * two-digit minute and second parts of a seconds count. The string inputs must hold integers, or
 * Integer.valueOf throws.
 */
package de.ralteto.rgbled.newmodule;

public class TimeFormatUtil {

    public static String toPaddedHex(int paramInt) {
        String tmp = Integer.toHexString(paramInt);
        // 255 gives "ff", which is padded to "00ff"; four or more digits pass unchanged.
        if (tmp.length() < 4) {
            StringBuffer localStringBuffer = new StringBuffer();
            for (int i = 0; i < 4 - tmp.length(); i++)
                localStringBuffer.append("0");
            tmp = localStringBuffer.append(tmp).toString();
        }
        return tmp;
    }

    public static String formatHms(String paramString) {
        int totalSecs = Integer.valueOf(paramString);
        int hours = totalSecs / 3600;
        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "01:02:05".
        int minutes = (totalSecs -= hours * 3600) / 60;
        int seconds = totalSecs - minutes * 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static String toIpAddress(int paramInt) {
        return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "." + (0xFF & paramInt >> 16) + "." + (0xFF & paramInt >> 24);
    }

    public static String minutesOf(String paramString) {
        // Minutes are not wrapped at 60, so "3725" gives "62".
        return String.format("%02d", Integer.valueOf(Integer.valueOf(paramString) / 60));
    }

    public static String secondsOf(String paramString) {
        int totalSecs = Integer.valueOf(paramString);
        int minutes = totalSecs / 60;
        int seconds = totalSecs - minutes * 60;
        return String.format("%02d", seconds);
    }

    public static String toMinutesSeconds(String time) {
        if (time == null) {
            return "";
        }
        return minutesOf(time)+":"+secondsOf(time);
    }
}
