/*
 * Drives the weekly schedule the way a user does, through DaysOfWeek, SingleDay and EventsPage.
 * The controller's store holds the week as four hex digits of length followed by the Base64 text
 * of the AES-encrypted Gson JSON; store writes that form and stored reads it back. Other helpers
 * press dialog buttons for both AppCompat and framework dialogs and build list rows from the
 * adapter. They reach the start and end fragments through EventsPage's static pagerAdapter. Static
 * state shared between screens and tests includes EventsPage.editingExisting and eventName,
 * WeekListAdapter.copyMode, MissListDialog.dialog and the DayModeManager singleton.
 */
package de.ralteto.rgbled.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static de.ralteto.rgbled.newmodule.bean.DayModeInfoTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.device.MissListDialog;
import cn.calvito.socketmodule.xxdata.AesCipher;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.ralteto.rgbled.adapters.WeekListAdapter;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;
import de.ralteto.rgbled.newmodule.bean.DiyEventInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.AppJourney;
import standin.StandInController;

/** The weekly schedule as a user runs it: from the app's start, through AutomaticMode's "Manual". */
public class WeeklyScheduleTest extends AppJourney {

    /** Monday of week(): sunrise, rain, lightning and sunset, as the week list shows it. */
    private static final String MONDAY = "Sunrise 06:00-07:00\nRain 10:00-11:00\nLightning 10:10-10:15\nSunset 20:00-21:00";

    /** A week whose Monday has one event of each kind. */
    private static List<DayModeInfo> week() {
        List<DayModeInfo> week = new ArrayList<>();
        // Days are indexed 0 to 6 and named by that index, so Monday is index 1.
        for (int i = 0; i < 7; i++) week.add(new DayModeInfo(String.valueOf(i)));
        // Times are minutes after midnight: 360 to 420 is 06:00-07:00, 600 to 660 is 10:00-11:00,
        // 610 to 615 is 10:10-10:15, and 1200 to 1260 is 20:00-21:00, matching MONDAY.
        week.get(1).addDiyEventInfo(event(R.string.Sunrise, 360, 420, "128"));
        week.get(1).addDiyEventInfo(event(R.string.Rain, 600, 660, "1"));
        week.get(1).addDiyEventInfo(event(R.string.Lightning, 610, 615, "2"));
        week.get(1).addDiyEventInfo(event(R.string.Sunset, 1200, 1260, "129"));
        return week;
    }

    /** Puts the week in the controller's store as the app uploads it: hex length, then the data. */
    private static void store(StandInController controller, List<DayModeInfo> week) throws Exception {
        // stored decrypts with the same sendKey and sendIv. Base64.DEFAULT inserts line breaks,
        // and the length header counts them too.
        String data = Base64.encodeToString(AesCipher.encrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv,
                new Gson().toJson(week).getBytes()), Base64.DEFAULT);
        controller.store.setLength(0);
        // stored reads exactly four hex digits, so the length must be padded to four: 1500
        // characters is 0x5DC, written with a leading zero.
        controller.store.append(TimeFormatUtil.toPaddedHex(data.length())).append(data);
    }

    /** The week in the controller's store, as long as its header says. */
    private static List<DayModeInfo> stored(StandInController controller) throws Exception {
        // Only as many characters as the header states are decrypted, so a header of "0000" stands
        // for an empty store.
        String data = controller.store.substring(4, 4 + Integer.parseInt(controller.store.substring(0, 4), 16));
        String json = AesCipher.decrypt(APP.instance2.aesInfo2.sendKey, APP.instance2.aesInfo2.sendIv, Base64.decode(data, 0));
        return new Gson().fromJson(json, new TypeToken<List<DayModeInfo>>() {}.getType());
    }

    /** From the app's start: the list, a tap on the controller, then AutomaticMode's chooser "Manual". */
    private DaysOfWeek openSchedule() {
        saveController(lan);
        return manual(connectThroughList(startApp(), lan));
    }

    private DaysOfWeek manual(AutomaticMode automatic) {
        automatic.findViewById(R.id.floatingbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.autoMode).performClick();
        return follow(automatic);
    }


    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog on top. */
    private static void press(int which) {
        // TimePickerDialog is a framework AlertDialog, not an AppCompat one, so both kinds are
        // handled; any other dialog fails the cast.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // A fresh row is built each call with no convert view; its clicks run the adapter's
        // listeners, but nothing set on it lasts to the next call.
        return list.getAdapter().getView(position, null, list);
    }

    /** The events line of a day's row in the week list. */
    private static String day(DaysOfWeek days, int index) {
        return ((TextView) row(days.findViewById(R.id.listview_days), index).findViewById(android.R.id.text2)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps the time button and picks the time with the picker's OK. */
    private static void pickTime(View button, int hour, int minute) {
        button.performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        press(BUTTON_POSITIVE);
    }

    /** Drags the bar to the value as a finger does: touch, move, lift. */
    private static void drag(SeekBar bar, int value) {
        // Calling the listener around setProgress reproduces a finger's start and end of touch,
        // which the screen reacts to.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
    }

    private static View page(int index, int id) {
        // Index 0 is the start page and any other index the end page, always of the EventsPage
        // created last.
        return (index == 0 ? EventsPage.pagerAdapter.startFragment : EventsPage.pagerAdapter.endFragment).getView().findViewById(id);
    }

    private static void tab(EventsPage events, int index) {
        ((TabLayout) events.findViewById(R.id.tab_layout)).getTabAt(index).select();
        idle();
    }

    /** Done, then the confirmation's Ok: the event is stored and EventsPage goes. */
    private static void done(EventsPage events, Activity under) {
        // Done asks for confirmation; only its Ok stores the event, and back then returns to the
        // screen beneath.
        shadowOf(events).clickMenuItem(R.id.done);
        press(BUTTON_POSITIVE);
        back(events, under);
    }

    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static SingleDay openDay(DaysOfWeek days, int index) {
        row(days.findViewById(R.id.listview_days), index).performClick();
        return follow(days);
    }

    private static boolean toasted(int text) {
        return toasted(APP.instance2.getString(text));
    }

    @Test
    public void openingReadsTheStoredWeekInPiecesAndOffersTheUnsentDraft() throws Exception {
        store(lan, week());
        // More than 1024 characters after the header, so opening the schedule must read the store
        // in more than one piece.
        assertTrue(lan.store.length() > 4 + 1024);
        DaysOfWeek days = openSchedule();
        assertTrue(waitFor(() -> day(days, 1).equals(MONDAY), 10000));
        assertEquals("", day(days, 0));
        // Monday's rain goes; the user leaves with "Save & exit", which keeps the edit as a draft.
        SingleDay monday = openDay(days, 1);
        monday.findViewById(R.id.iv_edit_rain).performClick();
        row(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0).findViewById(R.id.item_delete).performClick();
        press(BUTTON_POSITIVE);
        monday.onBackPressed();
        back(monday, days);
        days.onBackPressed();
        // The positive button of the leave dialog is "Save & exit", which keeps Monday's edit only
        // as a draft on the phone.
        press(BUTTON_POSITIVE);
        // Back in the schedule, the controller's week is read again and the draft is offered.
        DaysOfWeek again = manual(follow(days));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && message().contains(again.getString(R.string.Found_saved_data)), 10000));
        press(BUTTON_POSITIVE);
        // Accepting the draft uploads the week; the long wait allows for sending it in pieces.
        assertTrue(waitFor(() -> toasted(R.string.Upload_data_OK), 20000));
        assertTrue(stored(lan).get(1).getRainDiyEventInfoList().isEmpty());
        // The per-day lines reached the controller too; 1200 is the remaining sunset's start,
        // 20:00.
        assertTrue(lan.dayLines.get("1-1").startsWith("1-2-1-1200-"));
    }

    @Test
    public void aDayShowsItsEventsItsAddRowsOpenNewOnesAndAnEventIsEditedOrDeleted() throws Exception {
        store(lan, week());
        DaysOfWeek days = openSchedule();
        assertTrue(waitFor(() -> day(days, 1).equals(MONDAY), 10000));
        SingleDay monday = openDay(days, 1);
        assertEquals("06:00-07:00 10:00-11:00 10:10-10:15 20:00-21:00", text(monday, R.id.tv_add_sunrise) + " " + text(monday, R.id.tv_add_ts)
                + " " + text(monday, R.id.tv_add_lightning) + " " + text(monday, R.id.tv_add_sunset));
        // Editing: the rain list's edit icon opens its event with its times.
        monday.findViewById(R.id.iv_edit_rain).performClick();
        row(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0).findViewById(R.id.item_edit).performClick();
        EventsPage edit = follow(monday);
        // The flag is static and shows the page opened an existing event rather than a new one.
        assertTrue(EventsPage.editingExisting);
        assertEquals(edit.getString(R.string.START_TIME) + "10:00", ((TextView) page(0, R.id.tv_start_time)).getText().toString());
        edit.onBackPressed();
        back(edit, monday);
        // Deleting asks first: cancel keeps the sunset, Yes removes it.
        monday.findViewById(R.id.iv_edit_sunset).performClick();
        View sunset = row(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0);
        sunset.findViewById(R.id.item_delete).performClick();
        assertEquals(monday.getString(R.string.Are_you_sure), message());
        // Cancel leaves the sunset in place, so its row still shows 20:00-21:00.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("20:00-21:00", text(monday, R.id.tv_add_sunset));
        sunset.findViewById(R.id.item_delete).performClick();
        press(BUTTON_POSITIVE);
        assertEquals(monday.getString(R.string.Add_Sunset), text(monday, R.id.tv_add_sunset));
        // An empty day's rows each open EventsPage for a new event of their kind.
        monday.onBackPressed();
        // Leaving with the negative button drops the deletion before Tuesday is opened.
        press(DialogInterface.BUTTON_NEGATIVE);
        back(monday, days);
        SingleDay tuesday = openDay(days, 2);
        int[] rows = {R.id.llayout_sunrise, R.id.llayout_thunderstorm, R.id.llayout_lightning, R.id.llayout_sunset};
        int[] kinds = {R.string.Sunrise, R.string.Rain, R.string.Lightning, R.string.Sunset};
        for (int i = 0; i < 4; i++) {
            tuesday.findViewById(rows[i]).performClick();
            Intent opened = shadowOf(tuesday).getNextStartedActivity();
            assertEquals(EventsPage.class.getName(), opened.getComponent().getClassName());
            assertEquals(tuesday.getString(kinds[i]), opened.getStringExtra("eventName"));
            // Each row passes its kind's name, and eventId -1 marks a new event.
            assertEquals(-1, opened.getIntExtra("eventId", 0));
        }
    }

    @Test
    public void anEventGetsTimesAndColoursPreviewedLiveAndIsStoredInTheDay() {
        DaysOfWeek days = openSchedule();
        // Nothing was stored beforehand, so Monday starts empty.
        assertEquals("", day(days, 1));
        SingleDay monday = openDay(days, 1);
        monday.findViewById(R.id.llayout_thunderstorm).performClick();
        EventsPage rain = follow(monday);
        pickTime(page(0, R.id.tv_start_time), 10, 0);
        assertEquals(rain.getString(R.string.START_TIME) + "10:00", ((TextView) page(0, R.id.tv_start_time)).getText().toString());
        // A number typed into the red entry stops at the top of the range, also one too long for an int.
        page(0, R.id.tv_color1).performLongClick();
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0)).setText("99999999999");
        // 99999999999 is beyond an int's 2147483647, yet the value is capped at 255 and sent to
        // the lamp at once.
        press(BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "255".equals(lan.red), 5000));
        // While the red slider is held, the lamp already shows its value.
        SeekBar red = (SeekBar) page(0, R.id.seek_bar_color1);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(red).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(red);
        red.setProgress(200);
        // The red value reaches the lamp before the touch ends, so the preview follows the drag.
        assertTrue(waitFor(() -> "200".equals(lan.red), 5000));
        listener.onStopTrackingTouch(red);
        assertEquals(rain.getString(R.string.Red) + 200, ((TextView) page(0, R.id.tv_color1)).getText().toString());
        drag((SeekBar) page(0, R.id.seek_bar_color4), 60);
        assertTrue(waitFor(() -> "60".equals(lan.yellow), 5000));
        // The end page starts from the start's colours, and its picker from the start's time.
        lan.red = "0";
        tab(rain, 1);
        assertEquals(200, ((SeekBar) page(1, R.id.seek_bar_color1)).getProgress());
        assertTrue(waitFor(() -> "200".equals(lan.red), 5000));
        page(1, R.id.tv_start_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The end picker opens at the start's 10:00.
        assertEquals(10, shadowOf(picker).getHourOfDay());
        assertEquals(0, shadowOf(picker).getMinute());
        picker.updateTime(11, 0);
        press(BUTTON_POSITIVE);
        drag((SeekBar) page(1, R.id.seek_bar_color1), 90);
        shadowOf(rain).clickMenuItem(R.id.done);
        assertTrue(message().contains(rain.getString(R.string.Rain) + rain.getString(R.string.evnet_done_show, "10:00", "11:00")));
        press(BUTTON_POSITIVE);
        back(rain, monday);
        assertEquals("10:00-11:00", text(monday, R.id.tv_add_ts));
        DiyEventInfo stored = DayModeManager.getInstance().getDayModes().get(1).getRainDiyEventInfoList().get(0);
        // The start lamp's send line carries the previewed red 200 and yellow 60; the end keeps
        // the 90 dragged on its own page.
        assertEquals("0-0-60-200-0-0-1-", stored.getStartLampInfo().getSend());
        assertEquals("90", stored.getEndLampInfo().getRed());
    }

    @Test
    public void doneRefusesMissingTimesTooShortOverlappingAndTooManyEvents() throws Exception {
        List<DayModeInfo> week = week();
        // Tuesday gets ten rains, at 00:00-00:30, 01:00-01:30 and so on up to 09:00-09:30, which
        // fills its limit.
        for (int i = 0; i < 10; i++) week.get(2).addDiyEventInfo(event(R.string.Rain, 60 * i, 60 * i + 30, "1"));
        store(lan, week);
        DaysOfWeek days = openSchedule();
        assertTrue(waitFor(() -> day(days, 1).equals(MONDAY), 10000));
        SingleDay tuesday = openDay(days, 2);
        tuesday.findViewById(R.id.iv_edit_rain).performClick();
        // The rain list's positive button opens a new event.
        press(BUTTON_POSITIVE);
        EventsPage eleventh = follow(tuesday);
        // The eleventh rain's page finishes at once with the ten-event toast.
        assertTrue(eleventh.isFinishing());
        assertTrue(toasted(R.string.event_than_10));
        tuesday.onBackPressed();
        // The leave dialog's positive button returns to the week list.
        press(BUTTON_POSITIVE);
        back(tuesday, days);
        // Monday: a new rain around the stored 10:00-11:00 one.
        SingleDay monday = openDay(days, 1);
        monday.findViewById(R.id.iv_edit_rain).performClick();
        press(BUTTON_POSITIVE);
        EventsPage rain = follow(monday);
        // A picker left with Cancel sets no time.
        page(0, R.id.tv_start_time).performClick();
        // Cancel on the picker sets no start, so Done still asks for one.
        press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(rain).clickMenuItem(R.id.done);
        assertTrue(toasted(R.string.Please_Select_Start_Events));
        pickTime(page(0, R.id.tv_start_time), 9, 0);
        shadowOf(rain).clickMenuItem(R.id.done);
        assertTrue(toasted(R.string.Please_Select_Stop_Events));
        tab(rain, 1);
        page(1, R.id.tv_start_time).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancel on the stop picker already toasts, before Done is pressed.
        assertTrue(toasted(R.string.Please_Select_Stop_Events));
        pickTime(page(1, R.id.tv_start_time), 9, 20);
        // 09:00 to 09:20 is 20 minutes, which the page refuses on the pick itself with that
        // figure.
        assertTrue(toasted(rain.getString(R.string.evnet_rule, 20)));
        pickTime(page(1, R.id.tv_start_time), 12, 0);
        shadowOf(rain).clickMenuItem(R.id.done);
        // 09:00 to 12:00 encloses Monday's stored 10:00-11:00 rain, so Done refuses it.
        assertTrue(toasted(R.string.time_contain));
        // Leaving without Done stores nothing.
        rain.onBackPressed();
        back(rain, monday);
        // A lightning needs a minute more than its flashes.
        monday.findViewById(R.id.iv_edit_lightning).performClick();
        press(BUTTON_POSITIVE);
        EventsPage lightning = follow(monday);
        pickTime(page(0, R.id.tv_start_time), 20, 0);
        tab(lightning, 1);
        pickTime(page(1, R.id.tv_start_time), 20, 2);
        tab(lightning, 0);
        drag((SeekBar) page(0, R.id.seek_bar_lightning), 2);
        shadowOf(lightning).clickMenuItem(R.id.done);
        // 20:00 to 20:02 with the bar at 2 is refused with 3 and 2 in the message, and Monday
        // keeps only its stored lightning.
        assertTrue(toasted(lightning.getString(R.string.lightning_rule, 3, 2)));
        assertEquals(1, DayModeManager.getInstance().getDayModes().get(1).getLightningDiyEventInfoList().size());
        // Four minutes hold three flashes; both lamps keep the flash count.
        tab(lightning, 1);
        pickTime(page(1, R.id.tv_start_time), 20, 4);
        done(lightning, monday);
        DiyEventInfo stored = DayModeManager.getInstance().getDayModes().get(1).getLightningDiyEventInfoList().get(1);
        // 1204 is 20:04 in minutes (20 × 60 + 4), and with the bar still at 2 both lamps store run
        // mode 3.
        assertEquals("1204 3 3", stored.getEndTime() + " " + stored.getStartLampInfo().getRunMode() + " " + stored.getEndLampInfo().getRunMode());
    }

    @Test
    public void copyModeCopiesADayToTheDaysPicked() throws Exception {
        store(lan, week());
        DaysOfWeek days = openSchedule();
        assertTrue(waitFor(() -> day(days, 1).equals(MONDAY), 10000));
        ListView list = days.findViewById(R.id.listview_days);
        // A long press enters copy mode with Monday as the source.
        row(list, 1).performLongClick();
        assertTrue(WeekListAdapter.copyMode);
        for (int target : new int[]{3, 5}) {
            row(list, target).performClick();
            press(BUTTON_POSITIVE);
            assertEquals(MONDAY, day(days, target));
            // Each target gets Monday's events under its own index; 360 is the copied sunrise at
            // 06:00.
            assertTrue(DayModeManager.getInstance().getDayModes().get(target).getSend().get(0).startsWith(target + "-3-0-360-"));
        }
        // Wednesday, index 4, was not picked and stays empty.
        assertEquals("", day(days, 4));
        shadowOf(days).clickMenuItem(R.id.menu_copy_cancel);
        assertFalse(WeekListAdapter.copyMode);
        // Out of copy mode, a tap opens the day again instead of copying to it.
        row(list, 4).performClick();
        assertEquals(SingleDay.class.getName(), shadowOf(days).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadRefusesADayOfOnlyWeatherThenSendsTheWeekAndReadsItBack() throws Exception {
        store(lan, week());
        DaysOfWeek days = openSchedule();
        assertTrue(waitFor(() -> day(days, 1).equals(MONDAY), 10000));
        // Monday loses its sunset; the user keeps that on leaving the day.
        SingleDay monday = openDay(days, 1);
        monday.findViewById(R.id.iv_edit_sunset).performClick();
        row(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0).findViewById(R.id.item_delete).performClick();
        press(BUTTON_POSITIVE);
        monday.onBackPressed();
        // This time the leave dialog's positive button keeps the deletion.
        press(BUTTON_POSITIVE);
        back(monday, days);
        shadowOf(days).clickMenuItem(R.id.menu_set);
        // Upload first checks every day: Monday without a sunset is listed, and nothing is sent.
        ListView missing = MissListDialog.dialog.findViewById(R.id.miss_list);
        assertEquals(1, missing.getAdapter().getCount());
        View tip = row(missing, 0);
        assertEquals("Monday No", text(tip, R.id.week) + " " + text(tip, R.id.sunset));
        assertTrue(lan.dayLines.isEmpty());
        // Its edit icon adds the missing sunset.
        tip.findViewById(R.id.edit).performClick();
        EventsPage sunset = follow(days);
        assertEquals(days.getString(R.string.Sunset), EventsPage.eventName);
        pickTime(page(0, R.id.tv_start_time), 19, 0);
        tab(sunset, 1);
        pickTime(page(1, R.id.tv_start_time), 20, 30);
        done(sunset, days);
        // Storing the sunset closes the missing-events dialog and clears its static field.
        assertNull(MissListDialog.dialog);
        shadowOf(days).clickMenuItem(R.id.menu_set);
        assertTrue(waitFor(() -> toasted(R.string.Upload_data_OK), 20000));
        // After the upload the controller holds 9 day lines and 7 lightning lines; 1140 in
        // Monday's line is the new sunset's 19:00.
        assertEquals(9, lan.dayLines.size());
        assertEquals(7, lan.lightningLines.size());
        assertTrue(lan.dayLines.get("1-2").startsWith("1-3-2-1140-"));
        assertTrue(lan.lightningLines.get("1-0").startsWith("1-1-0-610-615-2-"));
        String shown = day(days, 1);
        // The phone's week and the controller's store now serialise to the same JSON.
        assertEquals(new Gson().toJson(DayModeManager.getInstance().getDayModes()), new Gson().toJson(stored(lan)));
        // A copy left unsent is dropped on leaving; reopened, the screen shows the controller's week.
        row(days.findViewById(R.id.listview_days), 1).performLongClick();
        row(days.findViewById(R.id.listview_days), 2).performClick();
        press(BUTTON_POSITIVE);
        days.findViewById(R.id.floatingbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.autoMode).performClick();
        // The chooser's negative button leaves without sending the copy, so reopening shows
        // Tuesday empty and Monday as uploaded.
        press(DialogInterface.BUTTON_NEGATIVE);
        DaysOfWeek again = manual(follow(days));
        assertTrue(waitFor(() -> day(again, 2).isEmpty() && day(again, 1).equals(shown), 10000));
        // With the controller's store emptied, the phone's copy of the week stays shown.
        lan.store.replace(0, 4, "0000");
        lan.clock = "";
        again.findViewById(R.id.floatingbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.autoMode).performClick();
        DaysOfWeek third = manual(follow(again));
        assertTrue(waitFor(() -> !lan.clock.isEmpty(), 5000));
        // Half a second of real time for any late reply before checking that the phone's week is
        // still shown.
        Thread.sleep(500);
        assertEquals(shown, day(third, 1));
    }
}
