package de.ralteto.rgbled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.PasswordStrength;
import app.keystore.KeyStoreCipher;
import app.keystore.PreferenceStorage;

import cn.calvito.socketmodule.udp.WifiScanner;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.AppJourney;

public class RenamePasswordTest extends AppJourney {

    /** From the app's start to AutomaticMode, its chooser's Settings, and there My controller. */
    private RenamePasswordActivity openRename() {
        saveController(lan);
        AutomaticMode automatic = connectThroughList(startApp(), lan);
        automatic.findViewById(R.id.floatingbutton).performClick();
        // The latest dialog is the chooser the floating button opened; its setting entry starts
        // Settings, which follow then returns as the next screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.setting).performClick();
        Settings settings = follow(automatic);
        settings.findViewById(R.id.my_controller).performClick();
        return follow(settings);
    }

    /**
     * Reads through APP.instance2 in private mode, the same context the app writes with, so the
     * test sees the app's own entries.
     */
    private SharedPreferences prefs(String name) {
        return APP.instance2.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String savedPassword(String name) {
        // Keys are the encoded name with newlines stripped, exactly as the first test writes them;
        // a lookup that kept the newlines would miss. The result is null when nothing is saved
        // under that name, otherwise the decoded password.
        String sealed = prefs("save_wifi").getString(APP.instance2.keyStoreCipher.encode(name).replaceAll("\n", ""), null);
        return sealed == null ? null : APP.instance2.keyStoreCipher.decode(sealed);
    }

    /**
     * setText runs each field's text watchers, so typing alone can already filter text or raise a
     * toast, as the dash test shows.
     */
    private void type(RenamePasswordActivity screen, String name, String password, String again) {
        ((EditText) screen.findViewById(R.id.et_ssid)).setText(name);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
        ((EditText) screen.findViewById(R.id.et_pwd2)).setText(again);
    }

    @Test
    public void renameAndNewPasswordReachTheControllerAndTheSavedEntry() {
        // Set before the screen opens so its first values come from the controller: channel "3"
        // shows as "3", encryption "3" as "WPA2", and hidden "1" checks the box.
        lan.channel = "3";
        lan.encryption = "3";
        lan.hidden = "1";
        String oldName = lan.name;
        // The password saved for the controller when the phone joined it.
        prefs("save_wifi").edit().putString(APP.instance2.keyStoreCipher.encode(oldName).replaceAll("\n", ""),
                APP.instance2.keyStoreCipher.encode("oldpass12")).commit();
        RenamePasswordActivity screen = openRename();
        assertEquals(oldName, ((TextView) screen.findViewById(R.id.device_name)).getText().toString());
        assertEquals(lan.mac, ((TextView) screen.findViewById(R.id.device_ip_mac_address)).getText().toString());
        assertEquals(oldName, ((EditText) screen.findViewById(R.id.et_ssid)).getText().toString());
        assertEquals("oldpass12", ((EditText) screen.findViewById(R.id.et_pwd2)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_hidden)).isChecked());
        assertEquals("3", ((Spinner) screen.findViewById(R.id.spinner_channel_frequency)).getSelectedItem());
        assertEquals("WPA2", ((Spinner) screen.findViewById(R.id.spinner_encryption)).getSelectedItem());

        type(screen, "Lamp Garden", "Garden2024", "Garden2024");
        // "Garden2024" has upper case, lower case and digits, which the strength test at the end
        // rates STRONG; the label is the two strings joined.
        assertEquals(screen.getString(R.string.Password_level) + screen.getString(R.string.STRONG),
                ((TextView) screen.findViewById(R.id.level)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.cb_hidden)).setChecked(false);
        screen.findViewById(R.id.ok).performClick();

        assertTrue(waitFor(() -> "Lamp Garden".equals(lan.name), 5000));
        assertEquals("Garden2024", lan.password);
        // Unchecking the box before OK makes the controller receive hidden "0".
        assertEquals("0", lan.hidden);
        assertTrue(waitFor(() -> prefs("saved_device").contains("Lamp Garden"), 5000));
        // The saved entry is keyed by the new name, with the value "name,host,mac"; the old name's
        // entry and its password are both gone.
        assertEquals("Lamp Garden," + lan.host + "," + lan.mac, prefs("saved_device").getString("Lamp Garden", null));
        assertFalse(prefs("saved_device").contains(oldName));
        assertEquals("Garden2024", savedPassword("Lamp Garden"));
        assertNull(savedPassword(oldName));
        assertTrue(waitFor(() -> screen.getString(R.string.modified_successfully).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A rename in station mode keeps the screen open, unlike the access-point case below.
        assertFalse(screen.isFinishing());
        TextView label = screen.findViewById(R.id.device_name);
        // idle inside the condition pumps the main looper so the label update posted to it can run
        // between polls.
        assertTrue(waitFor(() -> { idle(50); return "Lamp Garden".equals(label.getText().toString()); }, 5000));

        // A second name in the same visit: only it stays saved, and the label shows it.
        type(screen, "Lamp Patio", "Garden2024", "Garden2024");
        screen.findViewById(R.id.ok).performClick();
        assertTrue(waitFor(() -> prefs("saved_device").contains("Lamp Patio"), 5000));
        assertFalse(prefs("saved_device").contains("Lamp Garden"));
        // Exactly one entry proves the second rename replaced "Lamp Garden" rather than adding
        // beside it.
        assertEquals(1, prefs("saved_device").getAll().size());
        assertTrue(waitFor(() -> { idle(50); return "Lamp Patio".equals(label.getText().toString()); }, 5000));
    }

    /** The code's checks come first: an empty, short or differing entry gives its message and sends nothing. */
    @Test
    public void emptyShortOrDifferingEntriesSendNothing() {
        RenamePasswordActivity screen = openRename();
        // The cases are an empty name, an empty password, a six-character password and a repeat
        // that differs. messages[0] is 0 because an empty name shows as the entry's error, not as
        // a toast.
        String[][] entries = {{"", "Garden2024", "Garden2024"}, {"Lamp", "", ""}, {"Lamp", "short1", "short1"},
                {"Lamp", "Garden2024", "Garden2025"}};
        int[] messages = {0, R.string.Please_Enter_password, R.string.Password_needs_8, R.string.different_password_re_enter};
        for (int i = 0; i < entries.length; i++) {
            type(screen, entries[i][0], entries[i][1], entries[i][2]);
            screen.findViewById(R.id.ok).performClick();
            if (i == 0) {
                assertEquals(screen.getString(R.string.Please_Enter_Device_Name), ((EditText) screen.findViewById(R.id.et_ssid)).getError().toString());
            } else {
                assertEquals(screen.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            }
        }
        // After a simulated second the controller still has its first name and factory password,
        // so none of the four entries was sent.
        idle(1000);
        assertEquals("Lamp LAN", lan.name);
        assertEquals(lan.factoryPassword, lan.password);
    }

    /** A '-' would shift the command's fields: the screen takes it out of name and password as typed. */
    @Test
    public void dashIsTakenOutOfNameAndPassword() {
        RenamePasswordActivity screen = openRename();
        // The repeat "x" differs, yet the only toast is the dash message, because the filter acts
        // while typing and OK is never pressed.
        type(screen, "Lamp-Two", "pass-word12", "x");
        assertEquals("LampTwo", ((EditText) screen.findViewById(R.id.et_ssid)).getText().toString());
        assertEquals("password12", ((EditText) screen.findViewById(R.id.et_pwd)).getText().toString());
        assertEquals(screen.getString(R.string.the_password_cannot_contain_the_character), ShadowToast.getTextOfLatestToast());
    }

    /** A controller not among the scan's answers is in access-point mode: on this SDK the phone goes to the device list. */
    @Test
    public void renameInAccessPointModeLeadsToTheDeviceList() throws Exception {
        RenamePasswordActivity screen = openRename();
        // With no scan results the controller counts as absent from the scan, which the screen
        // treats as access-point mode.
        WifiScanner.scanResults.clear();
        // The phone is on the controller's network: its own address there, the controller its gateway.
        WifiManager manager = APP.instance2.getSystemService(WifiManager.class);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.1.2"));
        shadowOf(manager).setConnectionInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 127 | 1 << 16 | 1 << 24;
        shadowOf(manager).setDhcpInfo(dhcp);
        type(screen, "Lamp Porch", "Porch2024x", "Porch2024x");
        screen.findViewById(R.id.ok).performClick();
        assertTrue(waitFor(() -> prefs("saved_device").contains("Lamp Porch"), 5000));
        assertEquals("Lamp Porch,127.0.1.1," + lan.mac, prefs("saved_device").getString("Lamp Porch", null));
        // A tip dialog shows after the rename; 5100 ms later it is gone, the device list is
        // started and this screen finishes.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals("Lamp Porch", lan.name);
        idle(5100);
        assertFalse(tip.isShowing());
        assertEquals(JBLdeviceListAct.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Long press on the test row: the dialog keeps asking the controller and shows what it reports now. */
    @Test
    public void statusDialogFollowsTheController() {
        RenamePasswordActivity screen = openRename();
        // Set before the long press so the first answer shows R:17; changing it to 42 afterwards
        // shows that the dialog keeps querying.
        lan.red = "17";
        assertTrue(screen.findViewById(R.id.jbl_test).performLongClick());
        AlertDialog status = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = status.findViewById(R.id.show);
        assertTrue(waitFor(() -> text.getText().toString().contains("R:17"), 5000));
        lan.red = "42";
        // Each poll advances the clock by 100 ms so the dialog's next query can run.
        assertTrue(waitFor(() -> { idle(100); return text.getText().toString().contains("R:42"); }, 5000));
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(status.isShowing());
    }

    /** Advances the app's clock in small steps, leaving the sockets time to answer within its timeouts. */
    static void idle(long millis) {
        // The looper's time is simulated while sockets run on real threads, so each 50 ms step
        // also sleeps 20 ms; idle(5100) takes 102 steps and about two seconds of real time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than cutting the wait short silently.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void passwordStrengthCountsKindsOfCharacters() {
        // One kind of character gives EASY, letters with digits give "MIDIUM", and upper case,
        // lower case and digits give STRONG. Symbols with all three kinds stay STRONG.
        assertEquals("EASY", PasswordStrength.getLevel("abcdefgh"));
        assertEquals("MIDIUM", PasswordStrength.getLevel("abcd1234"));
        assertEquals("STRONG", PasswordStrength.getLevel("Abcd1234"));
        assertEquals("STRONG", PasswordStrength.getLevel("Ab1-+*%x"));
    }

    /** encode keys the saved passwords: the same text gives the same key, also after a restart. */
    @Test
    public void encodeIsStableAndDecodeItsInverse() {
        KeyStoreCipher cipher = APP.instance2.keyStoreCipher;
        String key = cipher.encode("Home");
        assertFalse(key.isEmpty());
        assertNotEquals("Home", key);
        // Equal input gives an equal key, and a new instance built on fresh PreferenceStorage
        // gives it too, so the key material is read back from storage rather than made per
        // instance.
        assertEquals(key, cipher.encode("Home"));
        assertNotEquals(key, cipher.encode("Home2"));
        assertEquals(key, new KeyStoreCipher(APP.instance2, new PreferenceStorage(APP.instance2)).encode("Home"));
        // decode undoes both encode and encrypt.
        assertEquals("secret99", cipher.decode(cipher.encode("secret99")));
        assertEquals("secret99", cipher.decode(cipher.encrypt("secret99")));
        // A start that finds the key pair but no stored AES key (its storing failed) makes both anew.
        prefs("KEYSTORE_SETTING").edit().remove("PREF_KEY_AES").commit();
        KeyStoreCipher again = new KeyStoreCipher(APP.instance2, new PreferenceStorage(APP.instance2));
        // Only the new instance's own round trip is checked here.
        assertEquals("secret99", again.decode(again.encode("secret99")));
    }
}
