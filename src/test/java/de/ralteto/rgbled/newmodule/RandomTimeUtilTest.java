/*
 * Checks RandomTimeUtil's flash times. generateRandomTimes turns a start and end in minutes of the
 * day into that many seconds of the day between them, and pickRandomSeconds returns null for
 * ranges it cannot fill.
 */
package de.ralteto.rgbled.newmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ralteto.rgbled.AppTestBase;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class RandomTimeUtilTest extends AppTestBase {

    @Test
    public void flashSecondsLieInsideTheEventSortedDistinctAndAtMostThreeAMinute() {
        // The times are random, so the checks run over 50 rounds.
        for (int round = 0; round < 50; round++) {
            // 20:00 to 20:04: seconds 72000 to 72240, both ends left out.
            List<String> times = RandomTimeUtil.generateRandomTimes("1200", "1204", "9");
            assertEquals(9, times.size());
            int[] perMinute = new int[4];
            int last = 72000;
            for (String time : times) {
                int second = Integer.parseInt(time);
                // Each time must lie strictly after the previous one, starting from 72000, so the
                // list is sorted and distinct; each must also lie below 72239.
                assertTrue(second > last && second < 72239);
                // (second − 72000) / 60 gives the minute: 72130 falls in minute 2.
                perMinute[(second - 72000) / 60]++;
                last = second;
            }
            for (int count : perMinute) assertTrue(count <= 3);
        }
    }

    @Test
    public void pickRefusesAReversedOrTooNarrowRange() throws Exception {
        // A start after the end gives null. The end is left out, as the next lines show with 0 to
        // 3 giving 0, 1, 2, so four seconds do not fit.
        assertNull(RandomTimeUtil.pickRandomSeconds(10, 5, 1));
        assertNull(RandomTimeUtil.pickRandomSeconds(0, 3, 4));
        // 20:00 to 20:01: one minute holds three flashes, not four.
        assertNull(CompletableFuture.supplyAsync(() -> RandomTimeUtil.pickRandomSeconds(72001, 72059, 4)).get(5, TimeUnit.SECONDS));
        assertArrayEquals(new int[]{0, 1, 2}, RandomTimeUtil.pickRandomSeconds(0, 3, 3));
        assertEquals(0, RandomTimeUtil.pickRandomSeconds(0, 5, 0).length);
    }
}
