package de.ralteto.rgbled.newmodule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public class RandomTimeUtil {
    /**
     * Arguments are start, end and count. The start's minutes and seconds are read as hours and
     * minutes, e.g. "125" gives 2*3600 + 5*60 = 7500. Returns second counts as strings.
     */
    public static List<String> generateRandomTimes(String start, String end, String countText) {
        ArrayList times = new ArrayList();
        int count = Integer.valueOf(countText);
        // The +1 here and the -1 below keep both bounds out of the picked values.
        int from = 1 + 3600 * Integer.valueOf(TimeFormatUtil.minutesOf(start)) + 60 * Integer.valueOf(TimeFormatUtil.secondsOf(start));
        int to = 3600 * Integer.valueOf(TimeFormatUtil.minutesOf(end)) + 60 * Integer.valueOf(TimeFormatUtil.secondsOf(end)) - 1;
        // The count must not exceed to - from, nor three a minute, or pickRandomSeconds returns null.
        int[] seconds = pickRandomSeconds(from, to, count);
        int length = seconds.length;
        for (int index = 0; index < length; index++) {
            int second = seconds[index];
            TimeFormatUtil.formatHms(String.valueOf(second));
            times.add(String.valueOf(second));
        }
        return times;
    }

    // Picks distinct values in [from, to), at most three per HH:MM slot, sorted
    public static int[] pickRandomSeconds(int from, int to, int count) {
        LinkedHashMap picksPerSlot = new LinkedHashMap();
        int live = to - from;
        // Room is what the HH:MM slots of the range hold, at most three values each.
        int room = 0;
        for (int s = from / 60; s <= (to - 1) / 60; s++)
            room += Math.min(3, Math.min(to, s * 60 + 60) - Math.max(from, s * 60));
        // A reversed range or a count wider than the range or its room returns null. A count of 0
        // returns an empty array.
        if ((to >= from) && (count <= live) && (count <= room)) {
            int[] candidates = new int[live];
            for (int value = from; value < from + live; value++)
                candidates[(value - from)] = value;
            int[] picks = new int[count];
            Random random = new Random();
            for (int pickIndex = 0; pickIndex < picks.length; pickIndex++) {
                // The remainder's magnitude is below live, so at always lands in 0..live-1.
                int at = Math.abs(random.nextInt() % live);
                int pick = candidates[at];
                // The slot key is HH:MM, e.g. 7501 gives "02:05".
                int hours = pick / 3600;
                int minutes = (pick - hours * 3600) / 60;
                String slot = String.format("%02d:%02d", new Object[]{Integer.valueOf(hours), Integer.valueOf(minutes)});
                int slotCount;
                if (picksPerSlot.get(slot) == null)
                    slotCount = 0;
                else
                    slotCount = (Integer) picksPerSlot.get(slot);
                if (slotCount < 3) {
                    picks[pickIndex] = pick;
                } else {
                    int retry;
                    do {
                        at = Math.abs(random.nextInt() % live);
                        retry = candidates[at];
                        int retryHours = retry / 3600;
                        int retryMinutes = (retry - retryHours * 3600) / 60;
                        slot = String.format("%02d:%02d", new Object[]{Integer.valueOf(retryHours), Integer.valueOf(retryMinutes)});
                        if (picksPerSlot.get(slot) == null)
                            slotCount = 0;
                        else
                            slotCount = (Integer) picksPerSlot.get(slot);
                    }
                    while (slotCount >= 3);
                    picks[pickIndex] = retry;
                }
                // Records the pick in its slot, so a slot refuses picks once it holds three.
                slotCount++;
                picksPerSlot.put(slot, slotCount);
                // The picked value is overwritten by the last live entry and the live range
                // shrinks, so no value can be picked twice.
                live--;
                candidates[at] = candidates[live];
            }

            Arrays.sort(picks);
            return picks;
        }
        return null;
    }
}
