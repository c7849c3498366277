package de.ralteto.rgbled.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.LampSpecTable;

import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.base.NotifyingObservable;
import cn.calvito.socketmodule.base.ObservableHost;
import cn.calvito.socketmodule.tcp.TcpClientRegistry;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.DayModeManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppJourney;

/** Settings and the manual light screen (PowerAct), opened from AutomaticMode's chooser. */
public class SettingsTest extends AppJourney {

    private Settings settings() {
        saveController(lan);
        AutomaticMode automatic = connectThroughList(startApp(), lan);
        automatic.findViewById(R.id.floatingbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.setting).performClick();
        return follow(automatic);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper lets the click's follow-ups run, such as the next dialog or a
        // dismissal, before the test looks again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static Object field(Object screen, String name) throws Exception {
        // getDeclaredField searches only the screen's own class, not its superclasses, and throws
        // when the name is absent.
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private Class<?> next(android.app.Activity screen) throws Exception {
        // Robolectric removes the intent it returns, so each started screen is seen once; null
        // means nothing new was started.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void powerDialogShowsTheControllersPowerAndSendsTheChoiceWithTheLampType() throws Exception {
        // A version ending in 44 selects the power dialog, and index 3 then shows as 44W and
        // 849mm.
        lan.version = "U101A44";
        lan.powerIndex = "3";
        Settings screen = settings();
        // selectedPower is filled only after the controller's answer arrives, so it is polled
        // through reflection.
        assertTrue(waitFor(() -> Integer.valueOf(3).equals(uncheckedField(screen, "selectedPower")), 3000));
        screen.findViewById(R.id.rl_lightning).performClick();
        AlertDialog power = dialog();
        assertEquals("44W", text(power.findViewById(R.id.power_value)));
        assertEquals("849mm", text(power.findViewById(R.id.power_length)));

        // Tapping the wattage opens a chain of two choice dialogs; the second's r1_2 settles 68W
        // and 1449mm, which reaches the controller as index 6.
        power.findViewById(R.id.power_value).performClick();
        dialog().findViewById(R.id.r1_3).performClick();
        ok(dialog());
        dialog().findViewById(R.id.r1_2).performClick();
        ok(dialog());
        assertEquals("68W", text(power.findViewById(R.id.power_value)));
        assertEquals("1449mm", text(power.findViewById(R.id.power_length)));
        power.findViewById(R.id.radioButtonColor).performClick();
        ok(power); // hides the tip
        ok(power);
        // Both values arrive together: power index "6" and lamp type "1" from the colour choice.
        assertTrue(waitFor(() -> "6".equals(lan.powerIndex) && "1".equals(lan.deviceType), 3000));
        assertFalse(power.isShowing());
        // The choice is also kept per MAC in "mac_power"; -1 here would mean nothing was saved.
        assertEquals(6, screen.getSharedPreferences("mac_power", Context.MODE_PRIVATE).getInt(lan.mac, -1));
    }

    /** Versions ending in 44 or more get the power dialog, others (one digit after the point too) and short ones the colour dialog. */
    @Test
    public void versionPicksTheDialogAndTheColourDialogSendsTheType() {
        Settings screen = settings();
        screen.findViewById(R.id.rl_lightning).performClick();
        assertNull(dialog().findViewById(R.id.power_value));
        dialog().findViewById(R.id.radioButtonMonochrome).performClick();
        ok(dialog());
        assertTrue(waitFor(() -> "1".equals(lan.deviceType), 3000));

        String[] versions = {"U101A43", "U101A44", "44", "1.5"};
        boolean[] power = {false, true, false, false};
        for (int i = 0; i < versions.length; i++) {
            // info.setVersion changes the version the screen reads on the next tap, so one visit
            // tries every case. The version is the assertion message, so a failure names it.
            info.setVersion(versions[i]);
            screen.findViewById(R.id.rl_lightning).performClick();
            assertEquals(versions[i], power[i], dialog().findViewById(R.id.power_value) != null);
            // Dismissing first keeps the next iteration's latest dialog the new one.
            dialog().dismiss();
        }
    }

    @Test
    public void acclimatizeCheckboxConfirmsAndSwitchesTheController() {
        Settings screen = settings();
        CheckBox box = screen.findViewById(R.id.acclimatizeCheckbox);
        assertFalse(box.isChecked());
        // The click only asks; the box counts as switched once OK was pressed and both the
        // controller and DayModeManager report the new value.
        box.performClick();
        assertEquals(screen.getString(R.string.Acclimatizes_on), text(dialog().findViewById(android.R.id.message)));
        ok(dialog());
        assertTrue(waitFor(() -> "1".equals(lan.acclimatizesPower) && DayModeManager.getInstance().getInfo().getAcclimatizesPower(), 3000));
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals(screen.getString(R.string.Acclimatizes_off), text(dialog().findViewById(android.R.id.message)));
        ok(dialog());
        assertTrue(waitFor(() -> "0".equals(lan.acclimatizesPower) && !DayModeManager.getInstance().getInfo().getAcclimatizesPower(), 3000));
        assertFalse(box.isChecked());
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        Settings screen = settings();
        screen.findViewById(R.id.power_layout).performClick();
        assertEquals(PowerAct.class, next(screen));
        screen.findViewById(R.id.my_controller).performClick();
        assertEquals(RenamePasswordActivity.class, next(screen));
        screen.findViewById(R.id.rl_add_jbl_device).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(WifiList.class.getName(), add.getComponent().getClassName());
        assertFalse(add.getBooleanExtra("existingNetwork", false));
        screen.findViewById(R.id.my_network).performClick();
        Intent network = shadowOf(screen).getNextStartedActivity();
        assertEquals(WifiList.class.getName(), network.getComponent().getClassName());
        assertTrue(network.getBooleanExtra("existingNetwork", false));
    }

    /** Cancel keeps the setting; once the controller is gone, the rows and the checkbox ask to connect. */
    @Test
    public void withoutAConnectionRowsAndCheckboxAskToConnectFirst() throws Exception {
        Settings screen = settings();
        CheckBox box = screen.findViewById(R.id.acclimatizeCheckbox);
        box.performClick();
        // performClick toggles the box itself, so Cancel has to put it back, hence the wait for
        // unchecked.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> !box.isChecked(), 1000));

        lan.stop();
        assertTrue(waitFor(() -> !SocketFacade.getInstance().isDeviceConnected(lan.host), 5000));
        int[] rows = {R.id.my_controller, R.id.rl_add_jbl_device, R.id.my_network, R.id.acclimatizeCheckbox};
        for (int row : rows) {
            // Resetting makes each row's toast its own rather than one left over from the row
            // before.
            ShadowToast.reset();
            screen.findViewById(row).performClick();
            assertEquals(screen.getString(R.string.connect_first), ShadowToast.getTextOfLatestToast());
            assertNull(next(screen));
        }
        // The checkbox tap while disconnected neither checks the box nor sends anything.
        assertFalse(box.isChecked());
        assertEquals("0", lan.acclimatizesPower);
    }

    /** A message reply arrives on the socket's thread and shows as a toast. */
    @Test
    public void messageReplyShowsAsAToast() throws Exception {
        Settings screen = settings();
        // The reply is the screen's private messagePrefix, a dash, then the text; only the text
        // after the dash becomes the toast.
        byte[] reply = (field(screen, "messagePrefix") + "-Lamp too warm").getBytes();
        Field observable = ObservableHost.class.getDeclaredField("observable");
        observable.setAccessible(true);
        // The registry's client for lan.host keeps its observable in a private field; getting at
        // it lets the test inject a receive event as if it came from the socket.
        NotifyingObservable socket = (NotifyingObservable) observable.get(TcpClientRegistry.getInstance().clients.get(lan.host));
        // Notifying from a fresh thread checks that the screen shows the toast even when the event
        // arrives off the main thread; join makes sure it was delivered before the wait.
        Thread thread = new Thread(() -> socket.notifyChanged(Map.of("event", "receive", "msg", reply)));
        thread.start();
        thread.join();
        assertTrue(waitFor(() -> "Lamp too warm".equals(ShadowToast.getTextOfLatestToast()), 2000));
    }

    /** The spec rows run by rising wattage; each row's codes point at its labels and back at it. */
    @Test
    public void lampSpecTableMapsRowsToCodesAndBack() {
        int watts = 0;
        // Each selectSpec call sets the selected index and the two codes, and its result is the
        // labels those codes point at.
        for (int row = 0; row < 7; row++) {
            String[] spec = LampSpecTable.selectSpec(row);
            assertEquals(row, LampSpecTable.getSelectedIndex());
            assertArrayEquals(new String[]{LampSpecTable.wattageLabels[LampSpecTable.wattageCode],
                    LampSpecTable.lengthLabels[LampSpecTable.lengthCode]}, spec);
            assertTrue(Integer.parseInt(spec[0].replace("W", "")) > watts);
            watts = Integer.parseInt(spec[0].replace("W", ""));
        }
        // Row 7 is past the table: the result is null and the selection stays at 6, until reset
        // gives -1.
        assertNull(LampSpecTable.selectSpec(7));
        assertEquals(6, LampSpecTable.getSelectedIndex());
        LampSpecTable.reset();
        assertEquals(-1, LampSpecTable.getSelectedIndex());
    }

    @Test
    public void manualLightShowsTheControllersValuesAndSendsTheChoices() {
        // Only these positions are checked: [0] goes to "0" on OK, [1] to "1" on the rgb button,
        // [2] to "0" on the manual box, and [3] to [5] are the three values. With [1] at "0" they
        // show as C, W and CW.
        lan.powerTest = new String[]{"1", "0", "1", "200", "120", "90"};
        Settings settings = settings();
        settings.findViewById(R.id.power_layout).performClick();
        PowerAct screen = follow(settings);
        TextView current = screen.findViewById(R.id.current_value);
        assertTrue(waitFor(() -> "C:200\nW:120\nCW:90".equals(text(current)), 3000));
        String[] shown = lan.powerTest;
        screen.findViewById(R.id.refresh).performClick();
        // A new array with equal contents shows that refresh sent the shown values again.
        assertTrue(waitFor(() -> lan.powerTest != shown, 3000));
        assertArrayEquals(shown, lan.powerTest);

        screen.findViewById(R.id.rgb).performClick();
        // Switching to RGB shows 160 on all three channels, not the controller's values.
        assertTrue(waitFor(() -> "R:160\nG:160\nB:160".equals(text(current)), 3000));
        ((SeekBar) screen.findViewById(R.id.seek_bar_color1)).setProgress(150);
        ((SeekBar) screen.findViewById(R.id.seek_bar_color3)).setProgress(10);
        screen.findViewById(R.id.refresh).performClick();
        // Bar 1 at 150 shows R:200 and bar 3 at 10 shows B:60, while G stays at 160.
        assertTrue(waitFor(() -> "R:200\nG:160\nB:60".equals(text(current)), 3000));
        assertArrayEquals(new String[]{"1", "1", "1", "200", "160", "60"}, lan.powerTest);
        screen.findViewById(R.id.cb_manual).performClick();
        assertTrue(waitFor(() -> "0".equals(lan.powerTest[2]), 3000));
        screen.findViewById(R.id.ok).performClick();
        assertTrue(waitFor(() -> "0".equals(lan.powerTest[0]), 3000));
        assertArrayEquals(new String[]{"0", "1", "0", "200", "160", "60"}, lan.powerTest);
    }

    /** The controller's first answer may come before the screen is resumed. */
    @Test
    public void manualLightKeepsAReplyThatComesBeforeResume() {
        Settings settings = settings();
        settings.findViewById(R.id.power_layout).performClick();
        // The screen is only created, not started or resumed, so the controller's first answer can
        // arrive before it is visible.
        ActivityController<PowerAct> controller = Robolectric.buildActivity(PowerAct.class, shadowOf(settings).getNextStartedActivity()).create();
        // A condition that never holds just lets 500 ms pass for the answer to come in.
        waitFor(() -> false, 500);
        TextView current = controller.start().resume().get().findViewById(R.id.current_value);
        assertTrue(waitFor(() -> "C:160\nW:160\nCW:160".equals(text(current)), 1000));
    }

    /**
     * Wraps the checked exceptions so the field can be read inside a waitFor lambda.
     */
    private static Object uncheckedField(Object screen, String name) {
        try {
            return field(screen, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
