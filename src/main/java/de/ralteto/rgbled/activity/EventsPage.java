/*
 * Edits one timed event (sunrise, sunset, rain or lightning) in one weekday's day mode held by
 * DayModeManager. onCreate reads the event name, weekday and event id from the intent into public
 * static fields. When the id is -1 it may refuse a new event once ten exist; otherwise it loads a
 * clone of the stored event into currentEvent. The done action reads validity flags and lamp
 * settings from the pager adapter's start and end fragments, checks the duration and overlap with
 * other events, asks for confirmation, then removes any replaced rain or lightning entry and adds
 * currentEvent to that weekday's mode.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.device.ConnectionSource;

import com.google.android.material.tabs.TabLayout;

import de.ralteto.rgbled.adapters.EventPagerAdapter;
import de.ralteto.rgbled.adapters.NonSwipePager;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.DayModeManager;
import de.ralteto.rgbled.newmodule.TimeFormatUtil;
import de.ralteto.rgbled.newmodule.ToastUtils;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;
import de.ralteto.rgbled.newmodule.bean.DiyEventInfo;
import de.ralteto.rgbled.pojo.ModelEvents;
import de.ralteto.rgbled.pojo.ModelRGB;

/**
 * Class Events page.
 */
public class EventsPage extends AppCompatActivity implements ConnectionSource {

    /**
     * -1 marks a new event; any other value is the stored event's position in the rain or
     * lightning list. onDestroy resets it to -1.
     */
    public static int eventId;
    public static String eventName;
    public static String weekDay;
    public static EventPagerAdapter pagerAdapter;
    /**
     * Created only while null, so later instances of this screen reuse it, and startRgb and endRgb
     * are filled only on that first creation.
     */
    public static ModelEvents modelEvents;
    /**
     * Set to 1 on every onCreate. For lightning it sets the minimum duration, runMode + 1, and on
     * save it is written as the start lamp's run mode.
     */
    public static int runMode;
    public static DiyEventInfo currentEvent;
    /**
     * Chooses the ...ByEdit overlap checks and the removal of the old list entry on save.
     */
    public static boolean editingExisting;

    NonSwipePager viewPager;
    TabLayout tabLayout;
    Toolbar toolbar;
    ModelRGB startRgb;
    ModelRGB endRgb;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_page);

        runMode = 1;
        if (modelEvents == null) {
            modelEvents = new ModelEvents();
            startRgb = new ModelRGB();
            endRgb = new ModelRGB();
            modelEvents.setModelRGBEndEvent(endRgb);
            modelEvents.setModelRGBStartEvent(startRgb);
        }

        viewPager = (NonSwipePager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page changes are passed to the adapter, which is assigned below before any page
                // can be selected.
                pagerAdapter.onPageAction(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar_events);
        setSupportActionBar(toolbar);

        eventName = getIntent().getStringExtra("eventName");
        // Starts as a new event carrying only the name; editing an existing event replaces it with
        // a clone of the stored one.
        currentEvent = new DiyEventInfo(eventName);
        weekDay = getIntent().getStringExtra("weekDay");
        eventId = getIntent().getIntExtra("eventId", -1);


        int weekIndex = DayModeManager.getInstance().indexOfWeek(weekDay);
        // The weekday name is turned into an index into the day-mode list, and that day's entry is
        // what every check and save on this screen works on.
        DayModeInfo dayModeInfo = DayModeManager.getInstance().getDayModes().get(weekIndex);




        // Only new events (id -1) are limited. For the lightning name the count comes from
        // getSendLightning, and for any other name from the rain list if it exists; 10 or more
        // entries show a toast and close the screen.
        if (eventId == -1 && (getString(R.string.Lightning).equals(eventName)?dayModeInfo.getSendLightning().size() > 9:(dayModeInfo.getRainDiyEventInfoList()!=null&&dayModeInfo.getRainDiyEventInfoList().size() > 9))) {
            ToastUtils.showToast(getString(R.string.event_than_10));
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(eventName);
        }
        pagerAdapter = new EventPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);


        if (eventId != -1) {
            editingExisting = true;
            try {
                if (getString(R.string.Sunrise).equals(eventName)) {
                    // Sunrise and sunset are single entries, so the id's value is not used to find
                    // them; the clone is given the current name.
                    currentEvent = (DiyEventInfo) dayModeInfo.getSunriseDiyEventInfo().clone();
                    currentEvent.setEvent(eventName);
                } else if (getString(R.string.Sunset).equals(eventName)) {
                    currentEvent = (DiyEventInfo) dayModeInfo.getSunsetDiyEventInfo().clone();
                    currentEvent.setEvent(eventName);
                } else if (getString(R.string.Rain).equals(eventName)) {
                    // With no rain list, onCreate returns here, leaving the new empty currentEvent
                    // in place while editingExisting stays true.
                    if(dayModeInfo.getRainDiyEventInfoList()==null){
                        return;
                    }
                    currentEvent = (DiyEventInfo) dayModeInfo.getRainDiyEventInfoList().get(eventId).clone();
                    currentEvent.setEvent(eventName);
                } else if (getString(R.string.Lightning).equals(eventName)) {
                    if(dayModeInfo.getLightningDiyEventInfoList()==null){
                        return;
                    }
                    currentEvent = (DiyEventInfo) dayModeInfo.getLightningDiyEventInfoList().get(eventId).clone();
                    currentEvent.setEvent(eventName);
                }

            } catch (Exception e) {
                // Any failure, such as an id beyond the list or a failed clone, is printed and
                // leaves currentEvent as it was.
                e.printStackTrace();
            }
        } else {
            editingExisting = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_events, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the static id keeps the next opening from treating a new event as an edit
        // unless the intent supplies an id.
        eventId = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except done is consumed here; only home does anything, going back.
        if (item.getItemId() != R.id.done) {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
            return true;
        }
        // The start fragment must report a valid time and the end fragment a set time before any
        // duration check runs.
        if (!pagerAdapter.startFragment.timeValid) {
            Toast.makeText(getApplicationContext(), R.string.Please_Select_Start_Events, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (!pagerAdapter.endFragment.timeSet) {
            Toast.makeText(getApplicationContext(), R.string.Please_Select_Stop_Events, Toast.LENGTH_SHORT).show();
            return true;
        }
        String text = "";
        if (getString(R.string.Lightning).equals(eventName)) {
            // The duration is end minus start. For example, start 100 and
            // end 101 gives 1, which is below runMode + 1 = 2 and is refused.
            int duration = Integer.valueOf(currentEvent.getEndTime()) - Integer.valueOf(currentEvent.getStartTime());
            if (duration < runMode + 1) {
                text = getString(R.string.lightning_rule,runMode, duration);
                ToastUtils.showToast(text);
                return true;
            }
            int start = Integer.valueOf(currentEvent.getStartTime());
            int end = Integer.valueOf(currentEvent.getEndTime());
            int weekIndex = DayModeManager.getInstance().indexOfWeek(weekDay);
            if (editingExisting) {
                // The edit variant also receives eventId, unlike the check used for new events.
                if (DayModeManager.getInstance().getDayModes().get(weekIndex).checkLightningContainErrorByEdit(start, end, eventId)) {
                    text = getString(R.string.time_contain);
                    ToastUtils.showToast(text);
                    return true;
                }

            } else {
                if (DayModeManager.getInstance().getDayModes().get(weekIndex).checkLightningContainError(start, end)) {
                    text = getString(R.string.time_contain);
                    ToastUtils.showToast(text);
                    return true;
                }
            }

        } else {
            int duration = Integer.valueOf(currentEvent.getEndTime()) - Integer.valueOf(currentEvent.getStartTime());
            // Non-lightning events need at least 30 units between start and end; for example start
            // 600 and end 620 gives 20, which is refused with 20 shown in the message.
            if (duration < 30) {
                text = getString(R.string.evnet_rule, duration);
                ToastUtils.showToast(text);
                return true;
            }
            int start = Integer.valueOf(currentEvent.getStartTime());
            int end = Integer.valueOf(currentEvent.getEndTime());
            int weekIndex = DayModeManager.getInstance().indexOfWeek(weekDay);
            if (editingExisting) {
                // This edit check also takes the event name along with the id.
                if (DayModeManager.getInstance().getDayModes().get(weekIndex).checkContainErrorByEdit(start, end,eventName, eventId)) {
                    text = getString(R.string.time_contain);
                    ToastUtils.showToast(text);
                    return true;
                }

            } else {
                if (DayModeManager.getInstance().getDayModes().get(weekIndex).checkContainError(start, end)) {
                    text = getString(R.string.time_contain);
                    ToastUtils.showToast(text);
                    return true;
                }
            }
        }
        // The confirmation text is the event name followed by the start and end times formatted
        // through TimeFormatUtil.
        text = eventName + getString(R.string.evnet_done_show, TimeFormatUtil.toMinutesSeconds(currentEvent.getStartTime()), TimeFormatUtil.toMinutesSeconds(currentEvent.getEndTime()));
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage("\n" + text);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int weekIndex = DayModeManager.getInstance().indexOfWeek(weekDay);
                // When editing, the old rain or lightning entry is removed before the new one is
                // added. Because eventId is an int, remove deletes by position. Sunrise and sunset
                // entries are not removed here; they only go through addDiyEventInfo.
                if (editingExisting) {
                    if (getString(R.string.Lightning).equals(eventName)) {
                        DayModeManager.getInstance().getDayModes().get(weekIndex).getLightningDiyEventInfoList().remove(eventId);
                    } else if (getString(R.string.Rain).equals(eventName)) {
                        DayModeManager.getInstance().getDayModes().get(weekIndex).getRainDiyEventInfoList().remove(eventId);
                    }
                }

                if (getString(R.string.Lightning).equals(eventName)) {
                    // Lightning events store runMode as a string in the start lamp's run mode.
                    String selectedLightning = String.valueOf(runMode);
                    pagerAdapter.startFragment.lampInfo.setRunMode(selectedLightning);
                }

                if (getString(R.string.Sunrise).equals(eventName)) {
                    // Sunrise always starts from all five channels at "0", whatever was picked on
                    // the start page.
                    pagerAdapter.startFragment.lampInfo.setRed("0");
                    pagerAdapter.startFragment.lampInfo.setGreen("0");
                    pagerAdapter.startFragment.lampInfo.setBlue("0");
                    pagerAdapter.startFragment.lampInfo.setWhite("0");
                    pagerAdapter.startFragment.lampInfo.setYellow("0");
                }
                currentEvent.setStartLampInfo(pagerAdapter.startFragment.lampInfo);

                if (getString(R.string.Sunset).equals(eventName)) {
                    // Sunset always ends with all five channels at "0", the mirror of the sunrise
                    // rule above.
                    pagerAdapter.endFragment.endLampInfo.setRed("0");
                    pagerAdapter.endFragment.endLampInfo.setGreen("0");
                    pagerAdapter.endFragment.endLampInfo.setBlue("0");
                    pagerAdapter.endFragment.endLampInfo.setWhite("0");
                    pagerAdapter.endFragment.endLampInfo.setYellow("0");
                }
                currentEvent.setEndLampInfo(pagerAdapter.endFragment.endLampInfo);


                // The event is added to the day's mode only after OK; closing the dialog any other
                // way leaves the day's data unchanged.
                DayModeManager.getInstance().getDayModes().get(weekIndex).addDiyEventInfo(currentEvent);

                dialog.dismiss();
                // Finishing here returns to the previous screen after the save; onDestroy then
                // resets eventId.
                finish();
            }
        });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
