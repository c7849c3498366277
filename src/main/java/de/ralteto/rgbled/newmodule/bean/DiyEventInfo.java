/*
 * Holds one event: its name, start and end times as integer strings, a lamp setting for each end
 * and, for lightning, a list of flash times. getStartSend and getEndSend render each end as time
 * plus the lamp's send string for DayModeInfo.getSend, and creatFlashTime fills the flash list
 * from RandomTimeUtil using both times and the start lamp's run mode. Both lamp settings start as
 * null and must be set before those methods are called.
 */
package de.ralteto.rgbled.newmodule.bean;

import de.ralteto.rgbled.newmodule.RandomTimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义事件和各个事件独立 颜色设置
 */
public class DiyEventInfo implements Cloneable {

    private String event;
    /**
     * Starts as "0", so parsing it as an integer works before a time is set.
     */
    private String startTime = "0";
    private String endTime = "0";
    private LampInfoSet startLampInfo;
    private LampInfoSet endLampInfo;

    // 闪电事件的闪烁时间参数
    private List<String> flashTimeList;

    public DiyEventInfo(String event) {
        this.event = event;
        flashTimeList = new ArrayList<>();
    }

    /**
     * Shallow copy: the clone shares the flash time list and both lamp settings with the original,
     * so creatFlashTime on either refills the list both see.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = (DiyEventInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }


    public void creatFlashTime() {
        // Needs startLampInfo set; the generated times replace the list's contents rather than
        // being added to them.
        List<String> strings = RandomTimeUtil.generateRandomTimes(startTime, endTime, startLampInfo.getRunMode());
        setFlashTimeList(strings);

    }


    public LampInfoSet getEndLampInfo() {
        return endLampInfo;
    }

    public String getEndSend() {
        // Joins end time and the end lamp's send string with "-", e.g. "420-" followed by that
        // string; endLampInfo must be set.
        return endTime + "-" + endLampInfo.getSend();
    }

    public String getEndTime() {
        return endTime;
    }

    public String getEvent() {
        return event;
    }

    public List<String> getFlashTimeList() {
        // Recreates the list if it is null, so callers can always iterate the result.
        if (flashTimeList == null) {
            flashTimeList = new ArrayList<>();
        }
        return flashTimeList;
    }

    public LampInfoSet getStartLampInfo() {
        return startLampInfo;
    }

    public String getStartSend() {
        return startTime + "-" + startLampInfo.getSend();
    }

    public String getStartTime() {
        return startTime;
    }

    public void setEndLampInfo(LampInfoSet endLampInfo) {
        this.endLampInfo = endLampInfo;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setFlashTimeList(List<String> flashTimeList) {
        // The contents are copied into this object's own list, so later changes to the caller's
        // list do not show up here. Its own list (or a clone's shared one) is already in place.
        if (flashTimeList == this.flashTimeList) {
            return;
        }
        if (this.flashTimeList == null) {
            this.flashTimeList = new ArrayList<>();
        }
        // Clearing first makes the list hold exactly the caller's entries instead of appending to
        // the old ones.
        this.flashTimeList.clear();
        this.flashTimeList.addAll(flashTimeList);
    }

    public void setStartLampInfo(LampInfoSet startLampInfo) {
        this.startLampInfo = startLampInfo;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "DiyEventInfo{" +
                "event='" + event + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", startLampInfo=" + startLampInfo +
                ", endLampInfo=" + endLampInfo +
                '}';
    }
}
