/*
 * Drives the controller list screen end to end against the controllers AppJourney provides: lan,
 * which the scan finds, and ap, which it does not. It then calls DeviceConnectObserver and the
 * upgrade check directly to pin down the rules the connect flow follows. Helpers fake the phone's
 * Wi-Fi network, write controllers straight into the saved_device preferences, find rows by name,
 * and press dialog buttons before running the main looper so that their listeners fire.
 * Time-driven steps move the main looper's clock with idle, while waitFor polls for work done on
 * other threads.
 */
package de.ralteto.rgbled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.DeviceDialogs;

import cn.calvito.socketmodule.tcp.BaseDevice;
import cn.calvito.socketmodule.tcp.TcpClientRegistry;

import de.ralteto.rgbled.le.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.AppJourney;
import standin.StandInController;

/** The controller list: see, refresh, add, connect (and its upgrade offer), delete, imprint. */
public class ControllerListTest extends AppJourney {

    /**
     * The application context, used for preferences, system services and the expected strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The phone joined to a Wi-Fi network under this name, holding this address in it. */
    private void phoneOn(String ssid, String ip) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
        // Both the Wi-Fi connection info and a connected TYPE_WIFI NetworkInfo are set, so either
        // manager reports the phone on this network.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    private interface Bind {
        void run() throws Exception;
    }

    /** Binds once the stopped controller's listener has let go of the address (it closes on its own thread). */
    private static void whenFree(Bind bind) throws Exception {
        // Makes at most 51 tries with 20 ms between them, about one second in all, then rethrows
        // the last BindException; any other exception passes through at once.
        for (int i = 0; ; i++) {
            try {
                bind.run();
                return;
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                Thread.sleep(20);
            }
        }
    }

    private void save(String name, String ip, String mac) {
        // Stores the entry under its name as name,ip,mac, the shape the add screen is checked to
        // write; commit writes it before the app starts reading.
        app.getSharedPreferences("saved_device", Context.MODE_PRIVATE).edit().putString(name, name + "," + ip + "," + mac).commit();
    }

    private static ListView rows(ListOfControllers list) {
        return list.findViewById(R.id.lv_rgb_devices);
    }

    private static int rowOf(ListOfControllers list, String name) {
        ListView rows = rows(list);
        // Returns the first row whose item text equals the name, so with duplicate names the
        // topmost wins.
        for (int i = 0; i < rows.getCount(); i++) {
            if (name.equals(rows.getItemAtPosition(i).toString())) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /** The row's name as the list shows it: in full when found, dimmed when not. */
    private static boolean shownFound(ListOfControllers list, String name) {
        ListView rows = rows(list);
        // A fresh view from the adapter, with no view to reuse, reflects the adapter's current
        // state even when the on-screen child is stale; alpha of exactly 1.0 counts as found.
        View row = rows.getAdapter().getView(rowOf(list, name), null, rows);
        return ((TextView) row.findViewById(R.id.text1)).getAlpha() == 1.0f;
    }

    private static void tap(ListOfControllers list, String name) {
        ListView rows = rows(list);
        int row = rowOf(list, name);
        // getChildAt takes the row's on-screen child, which matches its position only while the
        // list is scrolled to the top.
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the dialog's button; its listener runs from the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling for zero time runs the main-looper tasks already due without moving the clock on.
        idle(0);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by the given time and runs every task that falls
        // due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the dialog holding this message. */
    private AlertDialog awaitDialog(int messageId) {
        String text = app.getString(messageId);
        // Polls for up to 10 s; the expected text labels the assertion, so a failure names the
        // dialog that was awaited.
        assertTrue(text, waitFor(() -> dialog() != null && dialog().isShowing() && message(dialog()).equals(text), 10000));
        return dialog();
    }

    private static AlertDialog awaitDialogWith(int viewId) {
        assertTrue(waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(viewId) != null, 10000));
        return dialog();
    }

    @Test
    public void listShowsSavedControllersByNameAndWhichTheScanFound() {
        saveController(lan);
        saveController(ap);
        ListOfControllers list = startApp();
        // Both saved controllers get a row, whether or not the scan finds them.
        assertEquals(2, rows(list).getCount());
        assertTrue(waitFor(() -> shownFound(list, lan.name), 5000));
        // The access-point stand-in is not on the scanned network.
        assertFalse(shownFound(list, ap.name));
    }

    @Test
    public void refreshSpinsAndRescansAndTheGpsTipOpensLocationSettings() throws Exception {
        // With location off, the list shows its GPS tip, whose tap must open the location source
        // settings.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        lan.stop();
        saveController(lan);
        ListOfControllers list = startApp();
        View tip = list.findViewById(R.id.ll_gps_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
        // lan was stopped before the start, so its row stays dimmed through the first 500 ms.
        assertFalse(waitFor(() -> shownFound(list, lan.name), 500));

        // A new controller takes lan's address, name, MAC and version; whenFree retries while the
        // old listener still holds the address.
        whenFree(() -> lan = new StandInController(lan.host, lan.name, lan.mac, lan.version).start());
        View refresh = list.findViewById(R.id.refresh);
        refresh.performClick();
        // The refresh icon keeps its animation while the rescan runs, and a second after the
        // controller shows as found the animation is cleared.
        assertTrue(refresh.getAnimation() != null);
        assertTrue(waitFor(() -> shownFound(list, lan.name), 5000));
        idle(1000);
        assertNull(refresh.getAnimation());

        // The 3 s loop scans again: a controller that stops answering shows as not found.
        lan.stop();
        idle(3000);
        assertFalse(shownFound(list, lan.name));
    }

    @Test
    public void settingsIconAddsAControllerTheScanFinds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ListOfControllers list = startApp();
        assertEquals(1, rows(list).getCount());
        // With nothing saved, the list holds one placeholder row with the no_controller_added
        // text.
        assertEquals(app.getString(R.string.no_controller_added), rows(list).getItemAtPosition(0));

        list.findViewById(R.id.imgBtnSettings).performClick();
        JBLdeviceListAct add = follow(list);
        ListView found = add.findViewById(R.id.lv_wifi);
        assertTrue(waitFor(() -> found.getCount() > 0, 5000));
        // Tapping the first entry found finishes the add screen, and the saved entry is checked
        // below.
        found.performItemClick(found.getChildAt(0), 0, 0);
        assertTrue(add.isFinishing());

        ListOfControllers shown = follow(add);
        // The add screen returns to the same list instance, which now shows only the new
        // controller, with the placeholder gone.
        assertSame(list, shown);
        assertEquals(lan.name, rows(shown).getItemAtPosition(0));
        assertEquals(1, rows(shown).getCount());
        assertEquals(lan.name + "," + lan.host + "," + lan.mac,
                app.getSharedPreferences("saved_device", Context.MODE_PRIVATE).getString(lan.name, null));
    }

    @Test
    public void tapConnectsWithTheDialogAndOpensAutomaticMode() {
        saveController(lan);
        ListOfControllers list = startApp();
        AutomaticMode automatic = connectThroughList(list, lan);
        // The connecting dialog is kept in progressDialog after the connect, but it is no longer
        // showing.
        AlertDialog connecting = list.progressDialog;
        assertEquals(app.getString(R.string.Connecting), message(connecting));
        assertFalse(connecting.isShowing());
        // The key exchange set the controller's clock; the handshake got the ready reply.
        assertFalse(lan.clock.isEmpty());
        assertEquals(lan.version, info.getVersion());
        assertTrue(automatic != null);
    }

    @Test
    public void nothingListeningRetriesThenAsksWhetherTheControllerRuns() throws Exception {
        ap.stop();
        saveController(ap);
        // The phone sits on ap's network with an address equal to ap.host except for its last
        // character, which becomes 2; with ap stopped, every connect is refused.
        phoneOn(ap.name, ap.host.substring(0, ap.host.length() - 1) + "2");
        ListOfControllers list = startApp();
        tap(list, ap.name);
        // Refused at once each time: the dialog comes only past the 20 retries of code 7.
        AlertDialog asked = awaitDialog(R.string.check_the_JBL_device_is_running);
        // Once the dialog shows, the attempt is over and the refusal count is reset for the next
        // attempt.
        assertFalse(list.isActive);
        assertEquals(0, list.unreachableCount);
        press(asked, DialogInterface.BUTTON_POSITIVE);
        assertFalse(asked.isShowing());
    }

    @Test
    public void aNetworkThatIsNoControllerIsToldSo() throws Exception {
        ap.stop();
        // Office is saved with lan's address and a MAC of its own, and the phone joins a network
        // of that name.
        save("Office", lan.host, "001122334455");
        phoneOn("Office", lan.host);
        ListOfControllers list = startApp();
        // On that network the tap connects to the access-point address, where nothing listens.
        tap(list, "Office");
        // The Office tap ends in the dialog asking whether the device is supported, with no
        // refusal left counted.
        awaitDialog(R.string.check_is_JBL_device);
        assertEquals(0, list.unreachableCount);
    }

    /** In the controller's place, a listener that takes connections and never answers. */
    private ServerSocket silentController() throws Exception {
        ap.stop();
        ServerSocket silent = new ServerSocket();
        // Reuse must be set before bind, so that the port can be taken while the stopped
        // controller's socket may still be closing.
        silent.setReuseAddress(true);
        // Binds ap's address on port 3333 in the controller's place; whenFree retries until the
        // stopped listener lets go of it.
        whenFree(() -> silent.bind(new InetSocketAddress(ap.host, 3333)));
        saveController(ap);
        phoneOn(ap.name, ap.host.substring(0, ap.host.length() - 1) + "2");
        return silent;
    }

    @Test
    public void noReadyReplyWithin35sClosesTheConnection() throws Exception {
        try (ServerSocket silent = silentController()) {
            ListOfControllers list = startApp();
            tap(list, ap.name);
            // The connect has started once info holds ap's address; the connection is queued by
            // the listener but never read or answered.
            assertTrue(waitFor(() -> ap.host.equals(info.getIp()), 5000));
            assertTrue(list.progressDialog.isShowing());
            // Advancing the main looper by 35 s fires the ready-reply timeout at once: the failure
            // toast shows and the registry no longer holds a client for that address.
            idle(35000);
            assertEquals(app.getString(R.string.Operation_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(TcpClientRegistry.getInstance().clients.containsKey(ap.host));
        }
    }

    @Test
    public void connectionClosedByTheControllerEndsTheAttempt() throws Exception {
        try (ServerSocket silent = silentController()) {
            ListOfControllers list = startApp();
            tap(list, ap.name);
            // Accepting and closing at once ends the connection from the controller's side before
            // any reply.
            silent.accept().close();
            assertTrue(waitFor(() -> app.getString(R.string.device_disconnect).equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertFalse(list.progressDialog.isShowing());
        }
    }

    /** A controller with an older image than the app's: the tap offers the upgrade. */
    private ListOfControllers offerUpgrade() throws Exception {
        // Replacing the last two characters of the version with 05 gives an older image of the
        // same bank, which is what upgradeIsAvailableOnlyForAnOlderImageOfTheSameBank requires for
        // an offer.
        ap.version = ap.version.substring(0, ap.version.length() - 2) + "05";
        saveController(ap);
        phoneOn(ap.name, ap.host.substring(0, ap.host.length() - 1) + "2");
        ListOfControllers list = startApp();
        tap(list, ap.name);
        return list;
    }

    /** The controller goes away as the offer comes: the upload fails; the answer is picked. */
    private void failUpgradeAndPick(int choice) throws Exception {
        String old = ap.version;
        // Waits up to 5 s (250 × 20 ms) for info to report the old version, so the controller is
        // stopped only once the offer is under way.
        for (int i = 0; i < 250 && !old.equals(info.getVersion()); i++) Thread.sleep(20);
        ap.stop();
        AlertDialog failed = awaitDialogWith(R.id.radioGroup);
        ((RadioButton) failed.findViewById(choice)).setChecked(true);
        // A new controller with the old version takes ap's place, so the reconnect after the
        // answer finds the same older image.
        whenFree(() -> ap = new StandInController(ap.host, ap.name, ap.mac, old).start());
        press(failed, DialogInterface.BUTTON_POSITIVE);
        // The list waits for the phone to be on the controller's network again, then reconnects.
        idle(3500);
    }

    @Test
    public void upgradeOfferShowsBothVersionsUploadsAndOpensTheAddScreen() throws Exception {
        String older = ap.version.substring(0, ap.version.length() - 2) + "05";
        ListOfControllers list = offerUpgrade();
        // A started activity marks the end of the flow, and by then the upgrade dialog is the
        // latest one.
        assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
        AlertDialog upgrade = dialog();
        assertEquals(older, ((TextView) upgrade.findViewById(R.id.current_version)).getText().toString());
        assertEquals(app.getString(R.string.device_version), ((TextView) upgrade.findViewById(R.id.new_version)).getText().toString());
        // The progress text reaches 100%, and the controller now reports the app's image and has
        // received the firmware.
        assertTrue(((TextView) upgrade.findViewById(R.id.progress)).getText().toString().endsWith(" 100%"));
        assertEquals(app.getString(R.string.device_version), ap.version);
        assertTrue(ap.firmware != null);
        assertEquals(JBLdeviceListAct.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedUpgradeRetriedIsOfferedAgain() throws Exception {
        ListOfControllers list = offerUpgrade();
        AlertDialog first = awaitDialogWith(R.id.current_version);
        failUpgradeAndPick(R.id.again);
        assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
        // Retrying brings a new upgrade dialog rather than reshowing the failed one, and this time
        // the upload completes.
        assertNotSame(first, dialog());
        assertTrue(dialog().findViewById(R.id.current_version) != null);
        assertTrue(ap.firmware != null);
    }

    @Test
    public void failedUpgradeSkippedConnectsWithoutTheOffer() throws Exception {
        ListOfControllers list = offerUpgrade();
        failUpgradeAndPick(R.id.no_upgrade);
        assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
        assertEquals(AutomaticMode.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertNull(ap.firmware);
        // Skipping leads straight to AutomaticMode with no firmware sent, and skipUpgrade is false
        // again afterwards.
        assertFalse(list.skipUpgrade);
    }

    @Test
    public void longPressDeletesOnOkKeepsOnCancelAndSparesThePlaceholder() {
        saveController(lan);
        ListOfControllers list = startApp();
        ListView rows = rows(list);
        rows.getChildAt(0).performLongClick();
        AlertDialog ask = dialog();
        assertEquals(app.getString(R.string.remove_the_controller), message(ask));
        // DialogTheme draws the buttons' words in the primary colour, readable on the white dialog.
        assertEquals(app.getColor(R.color.colorPrimary), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps the entry and its row.
        assertEquals(lan.name, rows.getItemAtPosition(0));

        rows.getChildAt(0).performLongClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // OK removes the saved entry, and the list falls back to the placeholder row.
        assertTrue(app.getSharedPreferences("saved_device", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(1, rows.getCount());
        assertEquals(app.getString(R.string.no_controller_added), rows.getItemAtPosition(0));

        AlertDialog last = dialog();
        // After 100 ms of looper time, a long press on the placeholder opens no new dialog.
        idle(100);
        rows.getChildAt(0).performLongClick();
        assertSame(last, dialog());
    }

    @Test
    public void versionTextOpensTheImprint() {
        ListOfControllers list = startApp();
        list.findViewById(R.id.version).performClick();
        ImprintActivity imprint = follow(list);
        assertTrue(((TextView) imprint.findViewById(R.id.imprint_text)).getText().toString().startsWith(app.getString(R.string.app_name)));
    }

    // The rules the connect flow rests on.

    private static Map<String, Object> error(int code, String text) {
        // Builds the event map that the observer's update receives: the event name error, a
        // numeric code and a message.
        Map<String, Object> event = new HashMap<>();
        event.put("event", "error");
        event.put("code", code);
        event.put("msg", text);
        return event;
    }

    @Test
    public void retriesAreCountedPerErrorCodeAndEndPastTheirLimits() {
        ListOfControllers list = startApp();
        BaseDevice device = new BaseDevice(ap.mac, ap.name);
        // Without an address each retry's own connection fails at once with code 5, which no count counts.
        device.setIp(null);
        DeviceConnectObserver observer = new DeviceConnectObserver(list, device);
        for (int i = 0; i < 10; i++) observer.update(null, error(9, "timeout"));
        assertEquals(10, list.retryCount);
        assertEquals(app.getString(R.string.Connecting) + 0, message(list.progressDialog));
        // Refusals count only in unreachableCount and leave retryCount at 10; twenty of them still
        // keep the attempt active.
        for (int i = 0; i < 20; i++) observer.update(null, error(7, "Connection refused"));
        assertEquals(20, list.unreachableCount);
        assertEquals(10, list.retryCount);
        assertTrue(list.isActive);

        // The eleventh timeout goes past its limit: the attempt ends, its count resets and the
        // not-running dialog appears.
        observer.update(null, error(9, "timeout"));
        assertFalse(list.isActive);
        assertEquals(0, list.retryCount);
        assertEquals(app.getString(R.string.check_the_JBL_device_is_running), message(dialog()));
        AlertDialog notRunning = dialog();
        // The list is marked active again because the previous error left it inactive; the
        // twenty-first refusal then ends the attempt, resets its count and shows a new dialog.
        list.isActive = true;
        observer.update(null, error(7, "Connection refused"));
        assertFalse(list.isActive);
        assertEquals(0, list.unreachableCount);
        assertNotSame(notRunning, dialog());
        assertEquals(app.getString(R.string.check_the_JBL_device_is_running), message(dialog()));

        // Past the limit once the list has let its dialog go, as its onDestroy does.
        list.isActive = true;
        // With retryCount already at maxRetryCount and no dialog held, the next timeout has to
        // create the dialog itself to show the not-running message.
        list.retryCount = list.maxRetryCount;
        list.progressDialog = null;
        observer.update(null, error(9, "timeout"));
        assertEquals(app.getString(R.string.check_the_JBL_device_is_running), message(list.progressDialog));
    }

    @Test
    public void refusedOnTheControllersNetworkRetriesThatController() throws Exception {
        phoneOn(ap.name, ap.host.substring(0, ap.host.length() - 1) + "2");
        ListOfControllers list = startApp();
        // Refused once while the phone is on the controller's network: the retry goes to that controller.
        new DeviceConnectObserver(list, new BaseDevice(ap.mac, ap.name)).update(null, error(7, "Connection refused"));
        // ap is running here, so a single refusal, far below its limit, leads to a connect that
        // goes through and records ap's MAC.
        assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
        assertEquals(ap.mac, info.getMac());
    }

    /** An error is put down to an unsupported device only if it is neither scanned by name nor saved on the AP network. */
    @Test
    public void unsupportedDeviceCheck() {
        save("Office", lan.host, "001122334455");
        saveController(ap);
        saveController(lan);
        ListOfControllers list = startApp();
        // The scan must have listed lan by name before the checks, or lan would be taken as
        // unsupported too.
        assertTrue(waitFor(() -> list.isSsidScanned(lan.name), 5000));
        String[] names = {"Office", ap.name, lan.name};
        int[] messages = {R.string.check_is_JBL_device, R.string.Operation_failed, R.string.Operation_failed};
        for (int i = 0; i < names.length; i++) {
            // Code 5 with an empty message, on a device with no MAC; only Office, neither scanned
            // by name nor saved on the AP network, is taken as unsupported.
            new DeviceConnectObserver(list, new BaseDevice("", names[i])).update(null, error(5, ""));
            assertEquals(names[i], app.getString(messages[i]), message(dialog()));
        }
    }

    @Test
    public void upgradeIsAvailableOnlyForAnOlderImageOfTheSameBank() {
        String image = app.getString(R.string.device_version);
        String stem = image.substring(0, image.length() - 2);
        // otherBank keeps the stem but swaps its third-last character between A and B before
        // adding 05, so its number is older but its bank differs.
        String otherBank = image.substring(0, image.length() - 3) + (image.charAt(image.length() - 3) == 'A' ? "B" : "A") + "05";
        String[] versions = {stem + "05", image, stem + "99", otherBank, "", "5", stem + "x5"};
        // Only the same-bank 05 gets an offer; the current image, a newer number, the other bank,
        // an empty string, a single digit and a non-numeric ending all get none.
        boolean[] available = {true, false, false, false, false, false, false};
        for (int i = 0; i < versions.length; i++) {
            info.setVersion(versions[i]);
            assertEquals(versions[i], available[i], DeviceDialogs.isUpgradeAvailable(app));
        }
    }
}
