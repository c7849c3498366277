/*
 * Holds one weekday's lighting events and turns them into command strings. addDiyEventInfo routes
 * each event by its localized name into a single sunrise slot, a single sunset slot, or the rain
 * or lightning list, keeping both lists ordered by start time. The check methods let callers test
 * a proposed time or range before adding or editing; sunrise, sunset and rain are tested as one
 * group and lightning on its own. getSend then builds one command line per event for the first
 * group, and getSendLightning does the same for lightning.
 */
package de.ralteto.rgbled.newmodule.bean;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 一天的 事件和灯光模式设置
 */


public class DayModeInfo implements Cloneable {

    /**
     * Written first in every command line from getSend and getSendLightning.
     */
    private String week;
    /**
     * Null until the first rain event is added or a list is set; addDiyEventInfo keeps it sorted
     * by start time, so edit positions index that order.
     */
    private List<DiyEventInfo> rainDiyEventInfoList;
    /**
     * Null until the first lightning event is added or a list is set; kept sorted by start time in
     * the same way as the rain list.
     */
    private List<DiyEventInfo> lightningDiyEventInfoList;
    /**
     * At most one sunrise event; adding another replaces it, and the same holds for sunset.
     */
    private DiyEventInfo sunriseDiyEventInfo;
    private DiyEventInfo sunsetDiyEventInfo;

    public DayModeInfo(String week) {
        this.week = week;
    }

    /**
     * Event length as end minus start in the stored time units; start "360" and end "420" give 60.
     * Both strings must be integer text, or Integer.valueOf throws NumberFormatException.
     */
    private int sumTime(DiyEventInfo diyEventInfo) {
        int start = Integer.valueOf(diyEventInfo.getStartTime());
        int end = Integer.valueOf(diyEventInfo.getEndTime());
        return (end - start);
    }

    /**
     * 添加事件
     */
    public void addDiyEventInfo(DiyEventInfo diyEventInfo) {
        // The event name is compared with localized string resources, so stored names must come
        // from the same resources; a name matching none of the four is dropped without error.
        if (APP.instance2.getBaseContext().getString(R.string.Sunrise).equals(diyEventInfo.getEvent())) {
            sunriseDiyEventInfo = diyEventInfo;

        } else if (APP.instance2.getBaseContext().getString(R.string.Sunset).equals(diyEventInfo.getEvent())) {
            sunsetDiyEventInfo = diyEventInfo;
        } else if (APP.instance2.getBaseContext().getString(R.string.Rain).equals(diyEventInfo.getEvent())) {
            if (null == rainDiyEventInfoList) {
                rainDiyEventInfoList = new ArrayList<>();
            }
            rainDiyEventInfoList.add(diyEventInfo);
            // Re-sorting after every add keeps the list ascending by start time, which the
            // position arguments of the ByEdit checks depend on.
            Collections.sort(rainDiyEventInfoList, new Comparator<DiyEventInfo>() {
                @Override
                public int compare(DiyEventInfo o1, DiyEventInfo o2) {
                    int startTime1 = Integer.valueOf(o1.getStartTime());
                    int startTime2 = Integer.valueOf(o2.getStartTime());
                    return startTime1 - startTime2;
                }
            });
        } else if (APP.instance2.getBaseContext().getString(R.string.Lightning).equals(diyEventInfo.getEvent())) {
            if (null == lightningDiyEventInfoList) {
                lightningDiyEventInfoList = new ArrayList<>();
            }
            lightningDiyEventInfoList.add(diyEventInfo);
            Collections.sort(lightningDiyEventInfoList, new Comparator<DiyEventInfo>() {
                @Override
                public int compare(DiyEventInfo o1, DiyEventInfo o2) {
                    int startTime1 = Integer.valueOf(o1.getStartTime());
                    int startTime2 = Integer.valueOf(o2.getStartTime());
                    return startTime1 - startTime2;
                }
            });
        }
    }

    /**
     * 判断是否有时间段被已添加时间段完全覆盖
     */
    public boolean checkContainError(int diyEventInfoStart, int diyEventInfoEnd) {

        // Returns true if the range fully covers an existing sunrise, sunset or rain event,
        // endpoints inclusive; with rain 200 to 300, ranges 100 to 500 or exactly 200 to 300
        // return true, 250 to 400 returns false. Lightning events are not examined here.
        if (null != sunriseDiyEventInfo) {
            int sunriseStart = Integer.valueOf(sunriseDiyEventInfo.getStartTime());
            int sunriseEnd = Integer.valueOf(sunriseDiyEventInfo.getEndTime());
            if ((diyEventInfoStart <= sunriseStart && diyEventInfoEnd >= sunriseEnd)) {
                return true;
            }
        }
        if (null != sunsetDiyEventInfo) {
            int sunsetStart = Integer.valueOf(sunsetDiyEventInfo.getStartTime());
            int sunsetEnd = Integer.valueOf(sunsetDiyEventInfo.getEndTime());
            if ((diyEventInfoStart <= sunsetStart && diyEventInfoEnd >= sunsetEnd)) {
                return true;
            }
        }
        if (rainDiyEventInfoList != null) {
            for (int i = 0; i < rainDiyEventInfoList.size(); i++) {
                DiyEventInfo diyEventInfo = rainDiyEventInfoList.get(i);
                int rainStart = Integer.valueOf(diyEventInfo.getStartTime());
                int rainEnd = Integer.valueOf(diyEventInfo.getEndTime());
                if ((diyEventInfoStart <= rainStart && diyEventInfoEnd >= rainEnd)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否有时间段被已添加时间段完全覆盖,编辑模式
     */
    public boolean checkContainErrorByEdit(int diyEventInfoStart, int diyEventInfoEnd, String event, int position) {

        // Same containment test as checkContainError, but the edited event is left out so it
        // cannot block itself: the sunrise or sunset slot is skipped when event names that type,
        // and for rain only the entry at position is skipped.
        if (null != sunriseDiyEventInfo && !event.equals(APP.instance2.getBaseContext().getString(R.string.Sunrise))) {
            int sunriseStart = Integer.valueOf(sunriseDiyEventInfo.getStartTime());
            int sunriseEnd = Integer.valueOf(sunriseDiyEventInfo.getEndTime());
            if ((diyEventInfoStart <= sunriseStart && diyEventInfoEnd >= sunriseEnd)) {
                return true;
            }
        }
        if (null != sunsetDiyEventInfo && !event.equals(APP.instance2.getBaseContext().getString(R.string.Sunset))) {
            int sunsetStart = Integer.valueOf(sunsetDiyEventInfo.getStartTime());
            int sunsetEnd = Integer.valueOf(sunsetDiyEventInfo.getEndTime());
            if ((diyEventInfoStart <= sunsetStart && diyEventInfoEnd >= sunsetEnd)) {
                return true;
            }
        }
        if (rainDiyEventInfoList != null) {
            for (int i = 0; i < rainDiyEventInfoList.size(); i++) {
                if (event.equals(APP.instance2.getBaseContext().getString(R.string.Rain)) && i == position) {
                    continue;
                }
                DiyEventInfo diyEventInfo = rainDiyEventInfoList.get(i);
                int rainStart = Integer.valueOf(diyEventInfo.getStartTime());
                int rainEnd = Integer.valueOf(diyEventInfo.getEndTime());
                if ((diyEventInfoStart <= rainStart && diyEventInfoEnd >= rainEnd)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断选择的时间是否是有其他事件段包含，包含 就提示有错，不能添加
     */
    public boolean checkError(String time) {
        // Returns true if time lies strictly inside an existing sunrise, sunset or rain event;
        // endpoints are allowed, so with rain 200 to 300, time 200 or 300 returns false and 250
        // returns true.
        int timeInt = Integer.valueOf(time);
        if (null != sunriseDiyEventInfo) {
            int sunriseStart = Integer.valueOf(sunriseDiyEventInfo.getStartTime());
            int sunriseEnd = Integer.valueOf(sunriseDiyEventInfo.getEndTime());
            if (timeInt > sunriseStart && timeInt < sunriseEnd) {
                return true;
            }
        }
        if (null != sunsetDiyEventInfo) {
            int sunsetStart = Integer.valueOf(sunsetDiyEventInfo.getStartTime());
            int sunsetEnd = Integer.valueOf(sunsetDiyEventInfo.getEndTime());
            if (timeInt > sunsetStart && timeInt < sunsetEnd) {
                return true;
            }
        }
        if (rainDiyEventInfoList != null) {
            for (int i = 0; i < rainDiyEventInfoList.size(); i++) {
                DiyEventInfo diyEventInfo = rainDiyEventInfoList.get(i);
                int rainStart = Integer.valueOf(diyEventInfo.getStartTime());
                int rainEnd = Integer.valueOf(diyEventInfo.getEndTime());
                if (timeInt > rainStart && timeInt < rainEnd) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断选择的时间是否是有其他事件段包含，包含 就提示有错，不能添加,编辑模式
     */
    public boolean checkErrorByEdit(String time, String event, int position) {
        int timeInt = Integer.valueOf(time);
        // Point version of checkContainErrorByEdit, with the same exclusion of the edited event's
        // own sunrise or sunset slot or rain position.
        if (null != sunriseDiyEventInfo && !event.equals(APP.instance2.getBaseContext().getString(R.string.Sunrise))) {
            int sunriseStart = Integer.valueOf(sunriseDiyEventInfo.getStartTime());
            int sunriseEnd = Integer.valueOf(sunriseDiyEventInfo.getEndTime());
            if (timeInt > sunriseStart && timeInt < sunriseEnd) {
                return true;
            }
        }
        if (null != sunsetDiyEventInfo && !event.equals(APP.instance2.getBaseContext().getString(R.string.Sunset))) {
            int sunsetStart = Integer.valueOf(sunsetDiyEventInfo.getStartTime());
            int sunsetEnd = Integer.valueOf(sunsetDiyEventInfo.getEndTime());
            if (timeInt > sunsetStart && timeInt < sunsetEnd) {
                return true;
            }
        }
        if (rainDiyEventInfoList != null) {
            for (int i = 0; i < rainDiyEventInfoList.size(); i++) {
                if (event.equals(APP.instance2.getBaseContext().getString(R.string.Rain)) && i == position) {
                    continue;
                }
                DiyEventInfo diyEventInfo = rainDiyEventInfoList.get(i);
                int rainStart = Integer.valueOf(diyEventInfo.getStartTime());
                int rainEnd = Integer.valueOf(diyEventInfo.getEndTime());
                if (timeInt > rainStart && timeInt < rainEnd) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean checkLightningContainError(int diyEventInfoStart, int diyEventInfoEnd) {
        // Lightning counterpart of checkContainError, testing only the lightning list with
        // inclusive endpoints.
        if (null != lightningDiyEventInfoList) {
            for (DiyEventInfo diyEventInfo : lightningDiyEventInfoList) {
                int lightningStart = Integer.valueOf(diyEventInfo.getStartTime());
                int lightningEnd = Integer.valueOf(diyEventInfo.getEndTime());
                if ((diyEventInfoStart <= lightningStart && diyEventInfoEnd >= lightningEnd)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean checkLightningContainErrorByEdit(int diyEventInfoStart, int diyEventInfoEnd, int position) {
        if (null != lightningDiyEventInfoList) {
            for (int i = 0; i < lightningDiyEventInfoList.size(); i++) {
                // The entry at position is skipped whatever kind of event is being edited, whereas
                // checkLightningErrorByEdit skips it only for a lightning edit.
                if (i == position) {
                    continue;
                } else {
                    DiyEventInfo diyEventInfo = lightningDiyEventInfoList.get(i);
                    int lightningStart = Integer.valueOf(diyEventInfo.getStartTime());
                    int lightningEnd = Integer.valueOf(diyEventInfo.getEndTime());
                    if ((diyEventInfoStart <= lightningStart && diyEventInfoEnd >= lightningEnd)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean checkLightningError(String time) {
        // Strict-interior test against lightning events only; a time equal to a lightning start or
        // end returns false.
        int timeInt = Integer.valueOf(time);
        if (null != lightningDiyEventInfoList) {
            for (DiyEventInfo diyEventInfo : lightningDiyEventInfoList) {
                int lightningStart = Integer.valueOf(diyEventInfo.getStartTime());
                int lightningEnd = Integer.valueOf(diyEventInfo.getEndTime());
                if (timeInt > lightningStart && timeInt < lightningEnd) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean checkLightningErrorByEdit(String time, String event, int position) {
        int timeInt = Integer.valueOf(time);
        if (null != lightningDiyEventInfoList) {
            for (int i = 0; i < lightningDiyEventInfoList.size(); i++) {
                // position is skipped only when the edited event is lightning; for any other event
                // every lightning entry is tested.
                if (event.equals(APP.instance2.getBaseContext().getString(R.string.Lightning)) && i == position) {
                    continue;
                }
                DiyEventInfo diyEventInfo = lightningDiyEventInfoList.get(i);
                int lightningStart = Integer.valueOf(diyEventInfo.getStartTime());
                int lightningEnd = Integer.valueOf(diyEventInfo.getEndTime());
                if (timeInt > lightningStart && timeInt < lightningEnd) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Object clone() {
        // Shallow copy: the copy shares the rain and lightning lists and every DiyEventInfo with
        // the original, so changing a shared list through either affects both. The catch cannot
        // run because the class implements Cloneable.
        Object o = null;
        try {
            o = (DayModeInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * @return 按日出、下雨、闪电、日落顺序排列的事件列表
     */
    public List<DiyEventInfo> getDiyEventInfoList() {
        // A new list is built on each call, so adding to or removing from it leaves this object
        // unchanged, but its elements are the stored events themselves.
        List<DiyEventInfo> diyEventInfoList = new ArrayList<>();
        if (null != sunriseDiyEventInfo) {
            diyEventInfoList.add(sunriseDiyEventInfo);
        }
        if (null != rainDiyEventInfoList) {
            diyEventInfoList.addAll(rainDiyEventInfoList);
        }
        if (null != lightningDiyEventInfoList) {
            diyEventInfoList.addAll(lightningDiyEventInfoList);
        }
        if (null != sunsetDiyEventInfo) {
            diyEventInfoList.add(sunsetDiyEventInfo);
        }
        return diyEventInfoList;
    }

    /**
     * @return 获取当前事件个数
     */
    public int getDiyEventInfoSize() {
        // Lightning events are not counted; a sunrise plus two rain events gives 3.
        int size = 0;
        if (sunriseDiyEventInfo != null) {
            size++;
        }
        if (sunsetDiyEventInfo != null) {
            size++;
        }
        if (rainDiyEventInfoList != null) {
            size += rainDiyEventInfoList.size();
        }
        return size;
    }

    /**
     * @return 获取事件总时长
     */
    public int getEventTotalTime() {
        // Sums sumTime over sunrise, sunset and rain only; sunrise 360 to 420 plus rain 600 to 660
        // gives 120. Lightning time comes from getLigthningEventTotalTime.
        int totalTime = 0;
        if (sunriseDiyEventInfo != null) {
            totalTime += sumTime(sunriseDiyEventInfo);
        }
        if (sunsetDiyEventInfo != null) {
            totalTime += sumTime(sunsetDiyEventInfo);
        }
        if (rainDiyEventInfoList != null) {
            for (DiyEventInfo diyInfo : rainDiyEventInfoList) {
                totalTime += sumTime(diyInfo);
            }
        }
        return totalTime;
    }

    /**
     * Returns the stored list itself, or null if no lightning event was ever added or set.
     */
    public List<DiyEventInfo> getLightningDiyEventInfoList() {
        return lightningDiyEventInfoList;
    }

    /**
     * @return 获取总闪电时长
     */
    public int getLigthningEventTotalTime() {
        // Sum of end minus start over lightning events; 0 when the list is null or empty.
        int totalTime = 0;
        if (lightningDiyEventInfoList != null)
            for (DiyEventInfo diyInfo : lightningDiyEventInfoList) {
                totalTime += sumTime(diyInfo);
            }
        return totalTime;
    }

    /**
     * Returns the stored list itself, or null if no rain event was ever added or set.
     */
    public List<DiyEventInfo> getRainDiyEventInfoList() {
        return rainDiyEventInfoList;
    }

    /**
     * 每条指令：星期-指令条数-序号-开始时间与灯光-结束时间与灯光
     */
    public List<String> getSend() {
        List<String> list = new ArrayList<>();
        // Sunrise, sunset and rain are merged into a separate list and sorted there, so the stored
        // rain list keeps its order and the index in each line follows time order across all three
        // kinds.
        List<DiyEventInfo> sendDiyInfoList = new ArrayList<>();

        if (sunriseDiyEventInfo != null) {
            sendDiyInfoList.add(sunriseDiyEventInfo);
        }
        if (sunsetDiyEventInfo != null) {
            sendDiyInfoList.add(sunsetDiyEventInfo);
        }
        if (rainDiyEventInfoList != null && rainDiyEventInfoList.size() > 0) {
            sendDiyInfoList.addAll(rainDiyEventInfoList);
        }
        Collections.sort(sendDiyInfoList, new Comparator<DiyEventInfo>() {
            @Override
            public int compare(DiyEventInfo o1, DiyEventInfo o2) {
                int startTime1 = Integer.valueOf(o1.getStartTime());
                int startTime2 = Integer.valueOf(o2.getStartTime());
                return startTime1 - startTime2;
            }
        });
        if (sendDiyInfoList.size() > 0) {
            for (int i = 0; i < sendDiyInfoList.size(); i++) {
                // Each line is week, total count, index, then getStartSend and getEndSend appended
                // directly; for week "3" and two events the lines begin "3-2-0-" and "3-2-1-".
                // Every event needs both lamp settings, or the send getters throw
                // NullPointerException.
                list.add(week + "-" + sendDiyInfoList.size() + "-" + i + "-" + sendDiyInfoList.get(i).getStartSend() + sendDiyInfoList.get(i).getEndSend());
            }
        }else{
            // With no events, one fixed line with count 1 and index 0 is returned, so the day
            // always yields at least one command.
            list.add(week + "-1-0-0-0-0-0-0-0-0-1-1439-0-0-0-0-0-0");
        }
        return list;
    }
    public List<String> getSendLightning() {
        List<String> list = new ArrayList<>();
        if (lightningDiyEventInfoList != null && lightningDiyEventInfoList.size() != 0) {
            // Unlike getSend, this sorts the stored lightning list in place.
            Collections.sort(lightningDiyEventInfoList, new Comparator<DiyEventInfo>() {
                @Override
                public int compare(DiyEventInfo o1, DiyEventInfo o2) {
                    int startTime1 = Integer.valueOf(o1.getStartTime());
                    int startTime2 = Integer.valueOf(o2.getStartTime());
                    return startTime1 - startTime2;
                }
            });
            for (int i = 0; i < lightningDiyEventInfoList.size(); i++) {
                StringBuffer sb = new StringBuffer();
                // Flash times are regenerated on each call and stored in the event, so repeated
                // calls can send different random values.
                lightningDiyEventInfoList.get(i).creatFlashTime();
                for (String temp : lightningDiyEventInfoList.get(i).getFlashTimeList()) {
                    sb.append("-");
                    sb.append(temp);
                }
                // Line format: week, count, index, start time, end time, the start lamp's run
                // mode, then one "-"-prefixed entry per flash time.
                list.add(week + "-" + lightningDiyEventInfoList.size() + "-" + i + "-"
                        + lightningDiyEventInfoList.get(i).getStartTime() + "-" + lightningDiyEventInfoList.get(i).getEndTime()
                        + "-" + lightningDiyEventInfoList.get(i).getStartLampInfo().getRunMode() + sb.toString());
            }
        } else {
            // With no lightning, one fixed line with count 1 and index 0 is returned.
            list.add(week + "-1-0-0-1439-0-30");
        }
        return list;
    }

    public DiyEventInfo getSunriseDiyEventInfo() {
        return sunriseDiyEventInfo;
    }

    public DiyEventInfo getSunsetDiyEventInfo() {
        return sunsetDiyEventInfo;
    }

    public String getWeek() {
        return week;
    }

    /**
     * Stores the caller's list as is, without sorting, so position-based checks follow whatever
     * order it has; the rain setter below behaves the same.
     */
    public void setLightningDiyEventInfoList(List<DiyEventInfo> lightningDiyEventInfoList) {
        this.lightningDiyEventInfoList = lightningDiyEventInfoList;
    }

    public void setRainDiyEventInfoList(List<DiyEventInfo> rainDiyEventInfoList) {
        this.rainDiyEventInfoList = rainDiyEventInfoList;
    }

    public void setSunriseDiyEventInfo(DiyEventInfo sunriseDiyEventInfo) {
        this.sunriseDiyEventInfo = sunriseDiyEventInfo;
    }

    public void setSunsetDiyEventInfo(DiyEventInfo sunsetDiyEventInfo) {
        this.sunsetDiyEventInfo = sunsetDiyEventInfo;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    @Override
    public String toString() {
        return "DayModeInfo{" +
                "week='" + week + '\'' +
                ", rainDiyEventInfoList=" + rainDiyEventInfoList +
                ", lightningDiyEventInfoList=" + lightningDiyEventInfoList +
                ", sunriseDiyEventInfo=" + sunriseDiyEventInfo +
                ", sunsetDiyEventInfo=" + sunsetDiyEventInfo +
                '}';
    }
}
