/*
 * Turns the current device clock into text in the default time zone: a compact HHmmss form, the
 * same form with a weekday digit appended, a colon form and a dash-separated date-time. Each
 * method reads the clock afresh and builds its own formatter.
 */
package de.ralteto.rgbled.newmodule;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 *
 * 时间工具类
 */

public class TimeUtils {


    /**
     * 获取当前时间，星期
     */
    public static String formatTimeWithWeekday() {
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");//HH:60进职为1小时
        String times = formatter.format(Calendar.getInstance().getTime());
        String day = String.format("%01d", Calendar.getInstance().get(Calendar.DAY_OF_WEEK));//Calendar.SUNDAY 为1
        int dayInt = Integer.valueOf(day);
        day = String.valueOf(dayInt - 1);//本模块默认周日为0
        // Calendar numbers Sunday 1 to Saturday 7, so subtracting 1 gives Sunday 0 to Saturday 6;
        // Monday 14:05:09 yields "140509" plus "1", that is "1405091".
        return times + day;
    }

    public static String formatDateTime() {
        // Fields have no zero padding, so single-digit month, day, hour, minute and second each
        // take one character.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d-H-m-s");

        return formatter.format(Calendar.getInstance().getTime());
    }

    public static String formatTimeCompact() {

        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");//HH:60进职为1小时

        return formatter.format(Calendar.getInstance().getTime());
    }
    public static String formatTimeColon() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");//HH:60进职为1小时
        return formatter.format(Calendar.getInstance().getTime());
    }

}
