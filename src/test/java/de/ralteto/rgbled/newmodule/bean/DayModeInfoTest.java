/*
 * Checks DayModeInfo's schedule rules with events built by event(). It covers the overlap checks
 * of a time or a range against the stored events, and how addDiyEventInfo orders, replaces and
 * drops events. It also checks the dash-separated lines that getSend and getSendLightning produce.
 * Event kinds are compared by their resource text, so the tests read them through APP.instance2.
 */
package de.ralteto.rgbled.newmodule.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.ralteto.rgbled.AppTestBase;
import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class DayModeInfoTest extends AppTestBase {

    /** An event of the kind (a string id) with a start lamp of the run mode and a red end lamp. */
    public static DiyEventInfo event(int kind, int start, int end, String runMode) {
        // The kind is the resource text, the same text the overlap checks compare against.
        DiyEventInfo event = new DiyEventInfo(APP.instance2.getString(kind));
        event.setStartTime(String.valueOf(start));
        event.setEndTime(String.valueOf(end));
        event.setStartLampInfo(new LampInfoSet("1", "10", "20", "30", "40", "50", runMode));
        event.setEndLampInfo(new LampInfoSet("1", "0", "0", "90", "0", "0"));
        return event;
    }

    @Test
    public void overlapRulesRefuseTimesInsideOrAroundAnEvent() {
        DayModeInfo day = new DayModeInfo("3");
        day.addDiyEventInfo(event(R.string.Sunrise, 360, 420, "128"));
        day.addDiyEventInfo(event(R.string.Rain, 600, 660, "1"));
        // 390 lies inside the sunrise at 360 to 420, but 420, its end, is not counted as inside.
        assertTrue(day.checkError("390"));
        assertFalse(day.checkError("420"));
        // 590 to 670 encloses the rain at 600 to 660; 430 to 590 touches neither event.
        assertTrue(day.checkContainError(590, 670));
        assertFalse(day.checkContainError(430, 590));
        // Editing the sunrise itself does not clash with the sunrise.
        assertFalse(day.checkErrorByEdit("390", APP.instance2.getString(R.string.Sunrise), -1));
    }

    @Test
    public void sendLinesAreInStartOrderWithCountAndIndex() {
        DayModeInfo day = new DayModeInfo("1");
        day.addDiyEventInfo(event(R.string.Rain, 600, 660, "1"));
        day.addDiyEventInfo(event(R.string.Sunrise, 360, 420, "128"));
        List<String> lines = day.getSend();
        // The lines come in start order although rain was added first. Each holds week 1, count 2,
        // index 0 or 1, the start time, the start lamp's six values and run mode, then the end
        // time and the end lamp's six values.
        assertEquals(Arrays.asList(
                "1-2-0-360-1-10-20-30-40-50-128-420-1-0-0-90-0-0",
                "1-2-1-600-1-10-20-30-40-50-1-660-1-0-0-90-0-0"), lines);
        // A day with no events still sends one line, from 0 to 1439, the last minute of the day.
        assertEquals(Arrays.asList("1-1-0-0-0-0-0-0-0-0-1-1439-0-0-0-0-0-0"), new DayModeInfo("1").getSend());
        // Without lightning events, the lightning list holds one line: week 1, count 1, index 0, 0
        // to 1439, then 0 and 30.
        assertEquals(Arrays.asList("1-1-0-0-1439-0-30"), day.getSendLightning());
    }

    @Test
    public void lightningLineCarriesItsFlashTimes() {
        DayModeInfo day = new DayModeInfo("5");
        day.addDiyEventInfo(event(R.string.Lightning, 1200, 1210, "3"));
        String[] line = day.getSendLightning().get(0).split("-");
        // The first six fields are week, count, index, start, end and run mode, here 3, and three
        // more fields, the flash times, follow.
        assertEquals("5-1-0-1200-1210-3", String.join("-", Arrays.copyOf(line, 6)));
        assertEquals(3, line.length - 6);
    }

    @Test
    public void eventsListSunriseRainLightningSunsetEachKindInStartOrder() {
        DayModeInfo day = new DayModeInfo("2");
        day.addDiyEventInfo(event(R.string.Sunset, 1200, 1260, "129"));
        day.addDiyEventInfo(event(R.string.Lightning, 900, 905, "1"));
        day.addDiyEventInfo(event(R.string.Rain, 700, 760, "1"));
        day.addDiyEventInfo(event(R.string.Lightning, 800, 805, "2"));
        day.addDiyEventInfo(event(R.string.Rain, 500, 560, "1"));
        day.addDiyEventInfo(event(R.string.Sunrise, 360, 420, "128"));
        // A second sunrise replaces the first; an event of no known kind is dropped.
        day.addDiyEventInfo(event(R.string.Sunrise, 300, 400, "128"));
        day.addDiyEventInfo(new DiyEventInfo("Snow"));
        StringBuilder starts = new StringBuilder();
        for (DiyEventInfo event : day.getDiyEventInfoList()) starts.append(event.getStartTime()).append(' ');
        // The sunrise now starts at 300 instead of 360, and Snow is absent.
        assertEquals("300 500 700 800 900 1200 ", starts.toString());
        // Lightning lines count lightning events only: count 2, with indexes 0 and 1 in start
        // order.
        assertTrue(day.getSendLightning().get(0).startsWith("2-2-0-800-805-2-"));
        assertTrue(day.getSendLightning().get(1).startsWith("2-2-1-900-905-1-"));
    }

    @Test
    public void lightningClashesOnlyWithLightningAndAnEditSkipsItsOwnEntry() {
        DayModeInfo day = new DayModeInfo("4");
        String rain = APP.instance2.getString(R.string.Rain);
        String lightning = APP.instance2.getString(R.string.Lightning);
        day.addDiyEventInfo(event(R.string.Rain, 600, 660, "1"));
        day.addDiyEventInfo(event(R.string.Lightning, 610, 620, "1"));
        day.addDiyEventInfo(event(R.string.Lightning, 700, 710, "1"));
        // checkLightningError looks at lightning only: 640 is inside the rain but outside the
        // lightning at 610 to 620.
        assertFalse(day.checkLightningError("640"));
        assertTrue(day.checkLightningError("615"));
        // checkError passes over lightning: 705 lies inside the lightning at 700 to 710.
        assertFalse(day.checkError("705"));
        assertTrue(day.checkLightningContainError(605, 625));
        // Index 0 is the first lightning event, 610 to 620, which the edit skips, so the same
        // range no longer clashes.
        assertFalse(day.checkLightningContainErrorByEdit(605, 625, 0));
        assertFalse(day.checkLightningErrorByEdit("615", lightning, 0));
        // A rain edit skips no lightning entry, so 615 still clashes with the lightning at 610.
        assertTrue(day.checkLightningErrorByEdit("615", rain, 0));
        // 705 falls in the second lightning event, which index 0 does not skip.
        assertTrue(day.checkLightningErrorByEdit("705", lightning, 0));
        // As a rain edit, index 0 skips the only rain event, so 590 to 670 is free.
        assertFalse(day.checkContainErrorByEdit(590, 670, rain, 0));
        // As a lightning edit, nothing of rain is skipped, so the range still encloses the rain at
        // 600 to 660.
        assertTrue(day.checkContainErrorByEdit(590, 670, lightning, 0));
    }
}
