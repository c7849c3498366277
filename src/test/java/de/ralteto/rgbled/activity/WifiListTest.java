/*
 * Robolectric tests for the WifiList screen, reached from a saved controller through
 * AutomaticMode's chooser and then Settings. Each test first fakes the phone with phone(): it
 * grants location, sets the joined network and its address, and sets the scan results. It then
 * saves a controller, opens the screen and drives its rows and dialogs with tap() and answer().
 * Results are read back from the controller objects' wifi fields, from toasts, from the next
 * started activity and from the saved_device and save_wifi preferences. The helpers must run in
 * that order, because the screen reads the faked WifiManager state when it opens.
 */
package de.ralteto.rgbled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.calvito.socketmodule.MyWifi;
import cn.calvito.socketmodule.udp.WifiScanner;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DeviceCommands;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.AppJourney;
import standin.StandInController;

public class WifiListTest extends AppJourney {

    /**
     * The Robolectric application context, shared by the preference, system-service and string
     * lookups below.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a scanned network whose BSSID depends only on the SSID length, so the same name
     * always gets the same BSSID.
     */
    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The last byte is 0x10 plus the SSID length in hex: "HomeNet" has 7 characters, so 0x17
        // gives "17", the same byte the CafeNet join sets by hand later.
        result.BSSID = "02:00:00:00:00:" + Integer.toHexString(0x10 + ssid.length());
        result.capabilities = capabilities;
        result.frequency = 2412;
        result.level = -50;
        return result;
    }

    /** The phone: location allowed and on, joined to a network with an address in it, seeing these networks. */
    private void phone(String joined, String ip, ScanResult... seen) throws Exception {
        // Both the permission and the location mode are set, so the screen's scan results and
        // connection info can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.provider.Settings.Secure.putInt(app.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE,
                android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(joined);
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        // getByName with a literal address only parses it and does no lookup.
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
        WifiManager manager = app.getSystemService(WifiManager.class);
        shadowOf(manager).setConnectionInfo(wifi);
        // Every scanned network in seen is reported, in the given order.
        shadowOf(manager).setScanResults(Arrays.asList(seen));
    }

    /** The phone on the controller's own network: its saved row in the list connects to it. */
    private AutomaticMode connectOnItsNetwork(StandInController controller) {
        // The controller must be saved before startApp so that it appears as a row in the device
        // list.
        saveController(controller);
        ListOfControllers list = startApp();
        ListView rows = list.findViewById(R.id.lv_rgb_devices);
        int row = 0;
        while (!controller.name.equals(rows.getItemAtPosition(row).toString())) row++;
        // Clicks the first row whose text equals the controller name; the loop above runs past the
        // end if no row matches.
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        // Waits up to 10 s for the list to start the next activity, which follow then returns as
        // AutomaticMode.
        assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
        return follow(list);
    }

    /** AutomaticMode's chooser, its Settings, and there the row that opens WifiList. */
    private WifiList open(AutomaticMode automatic, int row) {
        automatic.findViewById(R.id.floatingbutton).performClick();
        // The chooser opened by the floating button is the latest dialog, and its setting entry
        // starts Settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.setting).performClick();
        Settings settings = follow(automatic);
        // row is a view id on Settings, such as my_network or rl_add_jbl_device, and it picks
        // which mode WifiList opens in.
        settings.findViewById(row).performClick();
        return follow(settings);
    }

    private static void tap(WifiList screen, String ssid) {
        ListView rows = screen.findViewById(R.id.lv_wifi);
        for (int i = 0; i < rows.getCount(); i++) {
            MyWifi item = (MyWifi) rows.getItemAtPosition(i);
            // Falls back to the item's own SSID field when it carries no scan result.
            if (ssid.equals(item.getScanResult() == null ? item.SSID : item.getScanResult().SSID)) {
                // The clicked view comes fresh from the adapter instead of from laid-out children.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                return;
            }
        }
        // Fails the test, naming the SSID, when no row matches.
        throw new AssertionError(ssid + " not listed");
    }

    /** Types into the dialog shown last and taps its OK. */
    private static void answer(Integer ssidField, String ssid, String password) {
        // A null ssidField means the dialog is filled with the password only, which is the case
        // for a tapped scanned network.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (ssidField != null) ((EditText) dialog.findViewById(ssidField)).setText(ssid);
        ((EditText) dialog.findViewById(R.id.et_pwd)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Polls for a toast showing the given string resource, advancing the looper 200 ms on each
     * try; returns false if none appears within millis.
     */
    private boolean toastAfter(int message, long millis) {
        return waitFor(() -> {
            RenamePasswordTest.idle(200);
            return app.getString(message).equals(ShadowToast.getTextOfLatestToast());
        }, millis);
    }

    private WifiList joinScreen() throws Exception {
        phone(ap.name, "127.0.1.2", network("HomeNet", "[WPA2-PSK-CCMP][ESS]"), network(ap.name, "[WPA2-PSK-CCMP][ESS]"));
        return open(connectOnItsNetwork(ap), R.id.my_network);
    }

    @Test
    public void pickedNetworkIsSentAndPolledUntilTheControllerJoins() throws Exception {
        WifiList screen = joinScreen();
        ListView rows = screen.findViewById(R.id.lv_wifi);
        // Of the two scanned networks, only one row is listed, and HomeNet is tapped below, so the
        // controller's own network is the one not offered.
        assertEquals(1, rows.getCount());
        tap(screen, "HomeNet");
        answer(null, null, "homepass1");
        assertTrue(toastAfter(R.string.join_success, 20000));
        assertEquals("HomeNet", ap.wifiName);
        assertEquals("homepass1", ap.wifiPassword);
        // The controller's flag after a successful join is checked as "5", the same value
        // joinedThroughRouter presets for a joined controller.
        assertEquals("5", ap.wifiFlag);
        // The info extra joins name, host and mac with commas.
        assertEquals(ap.name + "," + ap.host + "," + ap.mac,
                shadowOf(screen).getNextStartedActivity().getStringExtra("info"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPasswordGivesItsMessage() throws Exception {
        // HomeNet is registered with a different password than the one typed below.
        ap.routers.put("HomeNet", "rightpass1");
        WifiList screen = joinScreen();
        tap(screen, "HomeNet");
        answer(null, null, "wrongpass1");
        assertTrue(toastAfter(R.string.join_failed_by_wrong_password, 10000));
        // After the wrong-password toast, the controller's flag reads "2".
        assertEquals("2", ap.wifiFlag);
    }

    /** A typed hidden network out of the controller's reach: the polls give up once, and stay stopped. */
    @Test
    public void hiddenNetworkOutOfReachGivesUpOnce() throws Exception {
        // Only HomeNet is registered, so the typed "Attic" has no entry in routers.
        ap.routers.put("HomeNet", "homepass1");
        WifiList screen = joinScreen();
        screen.findViewById(R.id.add).performClick();
        answer(R.id.ssid, "Attic", "atticpass1");
        assertTrue(toastAfter(R.string.join_failed, 60000));
        assertEquals("Attic", ap.wifiName);
        // The toast count is taken after the failure toast, so any later toast from ongoing
        // polling would raise it during the 30 s idle.
        int toasts = ShadowToast.shownToastCount();
        RenamePasswordTest.idle(30000);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void joinedNetworkIsForgottenAfterConfirmation() throws Exception {
        WifiList screen = joinedThroughRouter();
        TextView joined = screen.findViewById(R.id.joined_network_ssid);
        assertEquals("HomeNet", joined.getText().toString());
        screen.findViewById(R.id.joined_network_layout).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_the_current_joined_network), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming sends the forget; the test waits until lan's flag becomes "0", and only after
        // that is the joined SSID label expected to be empty.
        assertTrue(waitFor(() -> { RenamePasswordTest.idle(50); return "0".equals(lan.wifiFlag); }, 10000));
        assertEquals("", joined.getText().toString());
    }

    /** The screen of the network a controller reached through a router has joined ("HomeNet"). */
    private WifiList joinedThroughRouter() throws Exception {
        // Presets lan as already joined to HomeNet, so the screen shows that network in its joined
        // row.
        lan.wifiFlag = "5";
        lan.wifiName = "HomeNet";
        phone(lan.name, "127.0.0.2", network("HomeNet", "[WPA2-PSK-CCMP][ESS]"));
        saveController(lan);
        return open(connectThroughList(startApp(), lan), R.id.my_network);
    }

    /** Reached through a router, a handshake reply that no delete or join of the screen awaits leaves it open. */
    @Test
    public void handshakeReplyOutsideAJoinKeepsTheScreen() throws Exception {
        WifiList screen = joinedThroughRouter();
        // Waits until the scanner has found the controller, found as an entry whose capabilities
        // hold lan.host.
        assertTrue(waitFor(() -> WifiScanner.scanResults.stream().anyMatch(w -> lan.host.equals(w.capabilities)), 5000));
        // A forget that this screen did not send: the controller answers it with the handshake reply.
        DeviceCommands.sendRouterNetwork("SSID1234", "PASSWORD", false, info);
        // The reply has arrived once info's flag reads "0"; the screen must still not be
        // finishing.
        assertTrue(waitFor(() -> "0".equals(info.getWifiFlag()), 5000));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void addingListsControllersAndJoinsThePhoneToANetwork() throws Exception {
        phone(lan.name, "127.0.0.2", network("CafeNet", "[WPA2-PSK-CCMP][ESS]"));
        saveController(lan);
        WifiList screen = open(connectThroughList(startApp(), lan), R.id.rl_add_jbl_device);
        // Two rows are expected from one scanned network, so the list holds one row besides
        // CafeNet.
        assertTrue(waitFor(() -> ((ListView) screen.findViewById(R.id.lv_wifi)).getCount() == 2, 5000));
        tap(screen, "CafeNet");
        answer(null, null, "cafepass1");
        // The system joins the phone to the network it asked for.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CafeNet");
        shadowOf(wifi).setBSSID("02:00:00:00:00:17");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.3"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // Robolectric does not deliver network callbacks itself, so every registered callback is
        // told by hand that a network is available.
        shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()
                .forEach(callback -> callback.onAvailable(ShadowNetwork.newInstance(7)));
        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));
        // The entry is keyed by SSID and holds SSID, phone address and BSSID, taken from the
        // connection info set just above.
        assertEquals("CafeNet,127.0.0.3,02:00:00:00:00:17", app.getSharedPreferences("saved_device", 0).getString("CafeNet", null));
        // The password is stored under the encoded SSID with its newlines removed, and its value
        // decodes back to the typed password.
        String sealed = app.getSharedPreferences("save_wifi", 0).getString(APP.instance2.keyStoreCipher.encode("CafeNet").replaceAll("\n", ""), null);
        assertEquals("cafepass1", APP.instance2.keyStoreCipher.decode(sealed));
    }

    @Test
    public void tappedControllerIsSavedAndTheListOpens() throws Exception {
        phone(lan.name, "127.0.0.2");
        saveController(lan);
        WifiList screen = open(connectThroughList(startApp(), lan), R.id.rl_add_jbl_device);
        // Clearing after the screen opens means the entry checked below can only come from the
        // tap.
        app.getSharedPreferences("saved_device", 0).edit().clear().commit();
        assertTrue(waitFor(() -> ((ListView) screen.findViewById(R.id.lv_wifi)).getCount() == 1, 5000));
        tap(screen, lan.name);
        String entry = lan.name + "," + lan.host + "," + lan.mac;
        assertEquals(entry, app.getSharedPreferences("saved_device", 0).getString(lan.name, null));
        assertEquals(entry, shadowOf(screen).getNextStartedActivity().getStringExtra("info"));
    }

    /** An open network asks first; a network the phone keeps a configuration of joins through it. */
    @Test
    public void openNetworkAsksFirstAndASavedOneJoinsThroughItsConfiguration() throws Exception {
        phone(lan.name, "127.0.0.2", network("FreeWifi", "[ESS]"), network("HomeNet", "[WPA2-PSK-CCMP][ESS]"));
        WifiManager manager = app.getSystemService(WifiManager.class);
        android.net.wifi.WifiConfiguration saved = new android.net.wifi.WifiConfiguration();
        // WifiConfiguration SSIDs carry surrounding quotes, so the stored name must be quoted for
        // the comparison in the poll below.
        saved.SSID = "\"HomeNet\"";
        manager.addNetwork(saved);
        saveController(lan);
        WifiList screen = open(connectThroughList(startApp(), lan), R.id.rl_add_jbl_device);
        // The two scanned networks plus one more row.
        assertTrue(waitFor(() -> ((ListView) screen.findViewById(R.id.lv_wifi)).getCount() == 3, 5000));
        tap(screen, "FreeWifi");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.connect_tip), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RenamePasswordTest.idle(100);
        // Accepting the prompt for the open network registers exactly one network callback.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        // The user declines the system's prompt for it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().forEach(ConnectivityManager.NetworkCallback::onUnavailable);
        RenamePasswordTest.idle(100);

        Thread.sleep(900);
        tap(screen, "HomeNet");
        // The system reports the phone joined to the saved network.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setBSSID("02:00:00:00:00:17");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.4"));
        // The supplicant state is COMPLETED so the connection reads as finished.
        shadowOf(wifi).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(manager).setConnectionInfo(wifi);
        android.content.Intent joined = new android.content.Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(waitFor(() -> {
            RenamePasswordTest.idle(100);
            // on the network id the connector enabled
            manager.getConfiguredNetworks().stream().filter(c -> c.SSID.equals(saved.SSID)).forEach(c -> shadowOf(wifi).setNetworkId(c.networkId));
            // The broadcast is re-sent on every poll until the screen has saved HomeNet, so a
            // broadcast sent before the screen is listening does not end the test.
            app.sendBroadcast(joined);
            return app.getSharedPreferences("saved_device", 0).contains("HomeNet");
        }, 10000));
        assertEquals("HomeNet,127.0.0.4,02:00:00:00:00:17", app.getSharedPreferences("saved_device", 0).getString("HomeNet", null));
    }
}
