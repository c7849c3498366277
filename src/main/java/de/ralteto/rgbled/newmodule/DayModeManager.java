/*
 * Keeps one process-wide week plan of seven DayModeInfo entries, plus a shared Info and a string
 * map of extras. Each time the plan is set, reset or marked through updateHash, an MD5 of its
 * toString text is stored. isUnchanged compares the MD5 of the current text with that stored
 * value, so callers can tell whether the plan was edited since then.
 */
package de.ralteto.rgbled.newmodule;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.bean.DayModeInfo;
import de.ralteto.rgbled.newmodule.bean.DiyEventInfo;
import de.ralteto.rgbled.newmodule.bean.Info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DayModeManager {
    /**
     * Built when the class is first used, and the weekNames initializer reads APP.appContext, so
     * first use must come after APP.onCreate.
     */
    private static DayModeManager instance = new DayModeManager();
    private Map<String, String> extras;
    private Info info;
    private String lastHash;
    private List<DayModeInfo> dayModes;
    public String[] weekNames = APP.appContext.getResources().getStringArray(R.array.week_list);

    private DayModeManager() {
        this.lastHash = "";
        this.info = new Info();
        this.extras = new HashMap();
        this.dayModes = new ArrayList();
        for (int i = 0; i < 7; i++)
            this.dayModes.add(new DayModeInfo(String.valueOf(i)));
        updateHash();
    }

    public static DayModeManager getInstance() {
        return instance;
    }

    public Info getInfo() {
        return this.info;
    }

    public String getExtra(String key) {
        return this.extras.get(key);
    }

    public void putExtra(String key, String value) {
        this.extras.put(key, value);
    }

    public void setDayModes(List<DayModeInfo> paramList) {
        // A null list or one without exactly seven entries is ignored, though the hash below is
        // still refreshed from the current plan.
        if ((paramList != null) && (paramList.size() == 7)) {
            // The caller's list itself is kept, so later changes through the caller's reference
            // show up here.
            this.dayModes = paramList;
            Iterator localIterator = this.dayModes.iterator();
            while (localIterator.hasNext()) {
                DayModeInfo localDayModeInfo = (DayModeInfo) localIterator.next();
                if (localDayModeInfo.getSunriseDiyEventInfo() != null) {
                    DiyEventInfo sunrise = localDayModeInfo.getSunriseDiyEventInfo();
                    // An event missing either time is dropped, which leaves that day's slot empty.
                    if ((sunrise.getStartTime() == null) || (sunrise.getEndTime() == null)) {
                        localDayModeInfo.setSunriseDiyEventInfo(null);
                    }
                }
                if (localDayModeInfo.getSunsetDiyEventInfo() != null) {
                    DiyEventInfo sunset = localDayModeInfo.getSunsetDiyEventInfo();
                    if ((sunset.getStartTime() == null) || (sunset.getEndTime() == null)) {
                        localDayModeInfo.setSunsetDiyEventInfo(null);
                    }
                }
            }
        }
        this.lastHash = Md5Util.md5(this.dayModes.toString());
    }

    public int indexOfWeek(String paramString) {
        for (int i = 0; i < this.weekNames.length; i++)
            if (this.weekNames[i].equals(paramString))
                return i;
        // An unmatched name yields 0, the same as the first weekday.
        return 0;
    }

    public List<DayModeInfo> getDayModes() {
        return this.dayModes;
    }

    /**
     * Only edits that change the entries' toString text count as changes.
     */
    public boolean isUnchanged() {
        return this.lastHash.equals(Md5Util.md5(this.dayModes.toString()));
    }

    public void reset() {
        this.dayModes = new ArrayList();
        for (int i = 0; i < 7; i++)
            this.dayModes.add(new DayModeInfo(String.valueOf(i)));
        updateHash();
    }

    public void updateHash() {
        this.lastHash = Md5Util.md5(this.dayModes.toString());
    }
}
