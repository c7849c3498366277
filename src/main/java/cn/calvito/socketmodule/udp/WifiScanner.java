/*
 * Finds devices on the local network and collects their replies. startScan clears the list and
 * broadcasts an encrypted command twice. The command is UdpInboundHandler.commandPrefix plus a
 * time token. Replies arrive on the Netty thread through UdpInboundHandler, which calls
 * parseScanResult to add or replace entries keyed by BSSID.
 */
package cn.calvito.socketmodule.udp;

import android.os.SystemClock;

import cn.calvito.socketmodule.HostAddresses;
import cn.calvito.socketmodule.MyWifi;
import cn.calvito.socketmodule.SocketApp;
import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.xxdata.AESUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiScanner {

    /**
     * Copy-on-write because the Netty thread writes entries while other threads read them.
     */
    public static List<MyWifi> scanResults = new CopyOnWriteArrayList<>();

    /**
     * Builds "HHmmss" plus the weekday, with Sunday as 0. For example, Tuesday 14:05:09 has
     * DAY_OF_WEEK 3, which gives "1405092".
     */
    public static String currentTimeToken() {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        String time = sdf.format(Calendar.getInstance().getTime());
        // 一周第几天
        int dayCode = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int weekday = Integer.valueOf(String.format("%01d", dayCode)) - 1;

        return time + weekday;
    }

    public static void parseScanResult(String[] fields, String ip) {
        // Replies with fewer than five "/"-separated fields are dropped.
        if (fields == null || fields.length < 5) {
            return;
        }
        try {
            MyWifi wifi = new MyWifi();
            wifi.timestamp = -1;
            wifi.SSID = fields[4];
            wifi.BSSID = fields[2];
            // Stores the sender ip of the reply, not capability flags.
            wifi.capabilities = ip;
            boolean found = false;
            for (int i = 0; i < scanResults.size(); i++) {
                String wifiBSSID = scanResults.get(i).BSSID;
                // An entry with the same BSSID is replaced in place, so a repeated reply updates
                // it and never duplicates it.
                if (wifi.BSSID.equals(wifiBSSID)) {
                    scanResults.set(i, wifi);
                    found = true;
                    break;
                }
            }

            if (!found) {
                scanResults.add(wifi);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startScan() {
        scanResults.clear();

        // Uses the decoded prefix only if a UdpInboundHandler has been built already.
        String command = UdpInboundHandler.commandPrefix + currentTimeToken();
        byte[] encrypted = null;
        try {
            encrypted = AESUtil.encrypt(SocketApp.instance.aesInfo.sendKey, SocketApp.instance.aesInfo.sendIv, command.getBytes());

            SocketFacade.getInstance().sendUdp(encrypted, HostAddresses.broadcast());//发送局域网查找指令
            // Blocks the caller for 50 ms between the two broadcasts. The sendUdp results are not
            // checked, so a failed send shows up only as a UDP error event.
            SystemClock.sleep(50L);

            SocketFacade.getInstance().sendUdp(encrypted, HostAddresses.broadcast());//再发一次

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
