/*
 * Checks the automatic-mode screen reached by connecting to the lan controller from the list:
 * which modes it shows and marks, mode and power switching, the details dialog with its
 * lunch-break and time-shift pickers, and the ways out through the floating chooser. Each action
 * is made on the screen and then confirmed by polling twice, once on the controller's own fields
 * and once on info. Times picked in the dialogs are checked as minutes since midnight.
 */
package de.ralteto.rgbled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.calvito.socketmodule.SocketFacade;

import de.ralteto.rgbled.le.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppJourney;

/** A tall phone, so the list shows every mode. */
@Config(qualifiers = "h1600dp")
public class AutomaticModeTest extends AppJourney {

    /**
     * Saves lan, starts the app and connects through its row, so each test begins on a connected
     * AutomaticMode.
     */
    private AutomaticMode open() {
        saveController(lan);
        return connectThroughList(startApp(), lan);
    }

    /**
     * getChildAt counts only the rows laid out from the top, so a position here matches the list
     * position only while every row fits, which the tall configuration gives.
     */
    private static View row(AutomaticMode screen, int position, int view) {
        return ((ListView) screen.findViewById(R.id.lv_auto)).getChildAt(position).findViewById(view);
    }

    /** Taps the time row of the latest dialog and sets the time in the picker it opens. */
    private static void pickTime(Dialog dialog, int row, int hour, int minute) {
        dialog.findViewById(row).performClick();
        // The picker is taken as the newest dialog, so it must be read right after the click,
        // before anything else opens a dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void showsTheModesWithTheControllersModeMarkedAndTheDefaultPasswordNotice() {
        // runMode is one-based and selectedMode is a zero-based row index, so runMode 3 must mark
        // row 2.
        lan.runMode = "3";
        AutomaticMode screen = open();
        ListView list = screen.findViewById(R.id.lv_auto);
        assertTrue(waitFor(() -> AutomaticMode.selectedMode == 2, 3000));
        String[] modes = screen.getResources().getStringArray(R.array.array_am_modes);
        assertEquals(modes.length, list.getChildCount());
        for (int i = 0; i < modes.length; i++) {
            assertEquals(modes[i], text(row(screen, i, R.id.tv_auto_mode_name)));
        }
        // The marked mode's row is disabled, and the header shows that mode's name.
        assertFalse(list.getAdapter().isEnabled(2));
        assertEquals(modes[2], text(screen.findViewById(R.id.mode_num)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_default_password).getVisibility());
    }

    @Test
    public void tappingAModeSwitchesTheControllerAndTheMarkFollows() {
        AutomaticMode screen = open();
        row(screen, 3, R.id.tv_auto_mode_name).performClick();
        // Tapping row 3 sends runMode 4; the wait holds until both the controller and info report
        // it.
        assertTrue(waitFor(() -> "4".equals(lan.runMode) && "4".equals(info.getRunMode()), 3000));
        assertEquals(3, AutomaticMode.selectedMode);
        assertFalse(((ListView) screen.findViewById(R.id.lv_auto)).getAdapter().isEnabled(3));
        assertEquals(screen.getResources().getStringArray(R.array.array_am_modes)[3], text(screen.findViewById(R.id.mode_num)));
    }

    @Test
    public void powerItemSwitchesAutomaticModeOffAndOn() {
        AutomaticMode screen = open();
        // Waits until info shows the power on, so that the first tap is known to switch it off.
        assertTrue(waitFor(() -> info.getCurrentAutoModePower(), 3000));
        shadowOf(screen).clickMenuItem(R.id.menu_power);
        assertTrue(waitFor(() -> "0".equals(lan.currentAutoModePower) && !info.getCurrentAutoModePower(), 3000));
        shadowOf(screen).clickMenuItem(R.id.menu_power);
        assertTrue(waitFor(() -> "1".equals(lan.currentAutoModePower) && info.getCurrentAutoModePower(), 3000));
        // Once the power is back on, the controller's runMode is 1.
        assertEquals("1", lan.runMode);
    }

    @Test
    public void detailsDialogSendsTheOptionsAndTheControllerKeepsThem() {
        AutomaticMode screen = open();
        // The details icon of row 0 opens the options dialog; each checkbox tap sends its flag at
        // once.
        row(screen, 0, R.id.iv_am_details).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.flashAtNightCheckbox).performClick();
        assertTrue(waitFor(() -> "1".equals(lan.flashPower) && info.getFlashPower(), 3000));
        details.findViewById(R.id.lunchBreakCheckbox).performClick();
        assertTrue(waitFor(() -> "1".equals(lan.lunchPower) && info.getLunchPower(), 3000));
        details.findViewById(R.id.timeShiftCheckbox).performClick();
        assertTrue(waitFor(() -> "1".equals(lan.shiftTimePower) && info.getShiftTimePower(), 3000));

        details.findViewById(R.id.select_time).performClick();
        Dialog lunch = ShadowDialog.getLatestDialog();
        // 11:30 is 11 × 60 + 30 = 690 minutes and 13:00 is 780.
        pickTime(lunch, R.id.startTimeLayout, 11, 30);
        pickTime(lunch, R.id.stopTimeLayout, 13, 0);
        assertEquals("13:00", text(lunch.findViewById(R.id.lunchStopTime)));
        lunch.findViewById(R.id.ok).performClick();
        // Valid times close the dialog on OK.
        assertFalse(lunch.isShowing());
        // The stop goes out 2 minutes later than picked; the dialog takes them off again when shown.
        assertTrue(waitFor(() -> "690".equals(lan.lunchStartTime) && "782".equals(lan.lunchEndTime)
                && "782".equals(info.getLunchEndTime()), 3000));

        details.findViewById(R.id.select_timeShift).performClick();
        Dialog shift = ShadowDialog.getLatestDialog();
        pickTime(shift, R.id.shiftTimeLayout, 1, 15);
        shift.findViewById(R.id.ok).performClick();
        // A shift of 1:15 goes out as 60 + 15 = 75 minutes.
        assertTrue(waitFor(() -> "75".equals(lan.shiftTime) && "75".equals(info.getShiftTime()), 3000));
        // The later dialogs left all three flags set and the lunch start unchanged.
        assertEquals("111", lan.flashPower + lan.lunchPower + lan.shiftTimePower);
        assertEquals("690", lan.lunchStartTime);
    }

    /** The stop must be later than the start by 5 minutes at least; a late stop is capped at 23:59. */
    @Test
    public void lunchBreakRefusesAStopNotFiveMinutesAfterTheStart() {
        AutomaticMode screen = open();
        row(screen, 0, R.id.iv_am_details).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_time).performClick();
        Dialog lunch = ShadowDialog.getLatestDialog();
        pickTime(lunch, R.id.startTimeLayout, 12, 10);
        pickTime(lunch, R.id.stopTimeLayout, 12, 14);
        // 12:10 to 12:14 is 730 to 734 minutes, 4 apart, under the 5 required, so the first
        // refusal appears.
        lunch.findViewById(R.id.ok).performClick();
        assertEquals(screen.getString(R.string.Stop_time_and_start_time_are_not_less_than_5_minutes), ShadowToast.getTextOfLatestToast());
        pickTime(lunch, R.id.stopTimeLayout, 12, 10);
        // A stop equal to the start gets the other refusal, and the dialog stays open.
        lunch.findViewById(R.id.ok).performClick();
        assertEquals(screen.getString(R.string.Start_time_is_greater_than_stop_time_Enter_again), ShadowToast.getTextOfLatestToast());
        assertTrue(lunch.isShowing());
        // The never-true condition just lets 500 ms pass; the controller's start is still 720
        // (12:00), so neither refused OK sent the picked 730.
        waitFor(() -> false, 500);
        assertEquals("720", lan.lunchStartTime);

        pickTime(lunch, R.id.stopTimeLayout, 23, 58);
        lunch.findViewById(R.id.ok).performClick();
        assertFalse(lunch.isShowing());
        // 23:58 is 1438 minutes; adding the 2 gives 1440, past the end of the day, so the stop
        // goes out capped at 1439.
        assertTrue(waitFor(() -> "730".equals(lan.lunchStartTime) && "1439".equals(lan.lunchEndTime), 3000));
    }

    @Test
    public void manualInTheChooserOpensTheWeeklySchedule() {
        AutomaticMode screen = open();
        // The floating button opens the chooser dialog whose entries this test and the next one
        // tap.
        screen.findViewById(R.id.floatingbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.autoMode).performClick();
        assertEquals(DaysOfWeek.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Leaving for the weekly schedule also sends runMode 0.
        assertTrue(waitFor(() -> "0".equals(lan.runMode), 3000));
    }

    /** Settings keeps the screen and the connection; Controllers and Back leave both. */
    @Test
    public void controllersAndBackDisconnectButSettingsKeepsTheConnection() {
        AutomaticMode screen = open();
        screen.findViewById(R.id.floatingbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.setting).performClick();
        assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(screen.isFinishing());
        // Settings starts on top without finishing this screen, so the connection to the
        // controller stays open.
        assertTrue(SocketFacade.getInstance().isDeviceConnected(lan.host));

        screen.findViewById(R.id.floatingbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.listofControllers).performClick();
        assertTrue(screen.isFinishing());
        // Choosing the controller list finishes the screen and closes the connection.
        assertFalse(SocketFacade.getInstance().isDeviceConnected(lan.host));
        ListOfControllers list = follow(screen);
        waitFor(() -> false, 800); // the list drops a tap within 800 ms of the one before

        AutomaticMode again = connectThroughList(list, lan);
        assertTrue(SocketFacade.getInstance().isDeviceConnected(lan.host));
        // Back after a fresh connect leaves the same way, finished and disconnected.
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertFalse(SocketFacade.getInstance().isDeviceConnected(lan.host));
    }
}
