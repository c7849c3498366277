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
    public static List<String> generateRandomTimes(String paramString1, String paramString2, String paramString3) {
        ArrayList localArrayList = new ArrayList();
        int i = Integer.valueOf(paramString3);
        LinkedHashMap localLinkedHashMap = new LinkedHashMap();
        // The +1 here and the -1 below keep both bounds out of the picked values.
        int j = 1 + 3600 * Integer.valueOf(TimeFormatUtil.minutesOf(paramString1)) + 60 * Integer.valueOf(TimeFormatUtil.secondsOf(paramString1));
        int k = 3600 * Integer.valueOf(TimeFormatUtil.minutesOf(paramString2)) + 60 * Integer.valueOf(TimeFormatUtil.secondsOf(paramString2)) - 1;
        // The count must not exceed k - j, nor three a minute, or pickRandomSeconds returns null.
        int[] arrayOfInt = pickRandomSeconds(j, k, i);
        int m = arrayOfInt.length;
        for (int n = 0; n < m; n++) {
            int i1 = arrayOfInt[n];
            TimeFormatUtil.formatHms(String.valueOf(i1));
            localArrayList.add(String.valueOf(i1));
        }
        return localArrayList;
    }

    // Picks distinct values in [paramInt1, paramInt2), at most three per HH:MM slot, sorted
    public static int[] pickRandomSeconds(int paramInt1, int paramInt2, int paramInt3) {
        LinkedHashMap localLinkedHashMap = new LinkedHashMap();
        int i = paramInt2 - paramInt1;
        // Room is what the HH:MM slots of the range hold, at most three values each.
        int room = 0;
        for (int s = paramInt1 / 60; s <= (paramInt2 - 1) / 60; s++)
            room += Math.min(3, Math.min(paramInt2, s * 60 + 60) - Math.max(paramInt1, s * 60));
        // A reversed range or a count wider than the range or its room returns null. A count of 0
        // returns an empty array.
        if ((paramInt2 >= paramInt1) && (paramInt3 <= i) && (paramInt3 <= room)) {
            int[] arrayOfInt = new int[i];
            for (int j = paramInt1; j < paramInt1 + i; j++)
                arrayOfInt[(j - paramInt1)] = j;
            int[] arr2 = new int[paramInt3];
            Random localRandom = new Random();
            for (int k = 0; k < arr2.length; k++) {
                // The remainder's magnitude is below i, so m always lands in 0..i-1.
                int m = Math.abs(localRandom.nextInt() % i);
                int j = arrayOfInt[m];
                // The slot key is HH:MM, e.g. 7501 gives "02:05".
                int n = j / 3600;
                int i1 = (j - n * 3600) / 60;
                String str1 = String.format("%02d:%02d", new Object[]{Integer.valueOf(n), Integer.valueOf(i1)});
                int i3;
                if (localLinkedHashMap.get(str1) == null)
                    i3 = 0;
                else
                    i3 = (Integer) localLinkedHashMap.get(str1);
                if (i3 < 3) {
                    arr2[k] = j;
                } else {
                    int i4;
                    do {
                        m = Math.abs(localRandom.nextInt() % i);
                        i4 = arrayOfInt[m];
                        int i5 = i4 / 3600;
                        int i6 = (i4 - i5 * 3600) / 60;
                        str1 = String.format("%02d:%02d", new Object[]{Integer.valueOf(i5), Integer.valueOf(i6)});
                        if (localLinkedHashMap.get(str1) == null)
                            i3 = 0;
                        else
                            i3 = (Integer) localLinkedHashMap.get(str1);
                    }
                    while (i3 >= 3);
                    arr2[k] = i4;
                }
                // Records the pick in its slot, so a slot refuses picks once it holds three.
                i3++;
                localLinkedHashMap.put(str1, i3);
                // The picked value is overwritten by the last live entry and the live range
                // shrinks, so no value can be picked twice.
                i--;
                arrayOfInt[m] = arrayOfInt[i];
            }

            Arrays.sort(arr2);
            return arr2;
        }
        return null;
    }
}
