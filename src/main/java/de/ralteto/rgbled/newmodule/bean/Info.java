/*
 * Carries a device's state values as raw strings on top of BaseDevice. Setters store values
 * unchanged and getters interpret them on read. Flag-style fields read as true only when the
 * stored text is exactly "1". Colour and brightness fields are parsed to int on every read. The
 * remaining fields are returned as stored, except the run mode, which its getter normalises.
 * Nothing is checked at set time, so a bad value only shows up when its getter is called.
 */
package de.ralteto.rgbled.newmodule.bean;

import cn.calvito.socketmodule.tcp.BaseDevice;

import org.apache.commons.lang3.StringUtils;

public class Info extends BaseDevice {
    private String brightness; // 亮度

    /**
     * Colour channels stay null until set. Their int getters parse the text on every call and do
     * not cache a number.
     */
    private String white;
    private String yellow;
    private String red;
    private String green;
    private String blue;

    private String deviceType;
    private String rgbMode; // RGB模式
    private  String rgbPower;// RGB情况时的power
    private String runMode;
    private String telecontrolState;

    /**
     * The flag fields below start null and are read through boolean getters. Null, or any text
     * other than "1" such as "0" or "true", reads as false.
     */
    private String lunchPower;
    private String shiftTimePower;
    private String lampPower;

    private String autoModePower;
    private String currentAutoModePower;

    private String acclimatizesPower;
    private String flashPower;



    /**
     * Unlike the other fields, the shift and lunch times start as "0" rather than null, so their
     * getters return "0" before any setter runs.
     */
    private String shiftTime = "0";

    private String lunchStartTime = "0"; // 午休开始时间
    private String lunchEndTime = "0"; // 午休结束时间


    public boolean getAcclimatizesPower() {
        // Comparing from the literal side keeps a null field from throwing; it simply gives false.
        return "1".equals(this.acclimatizesPower);
    }

    public boolean getAutoModePower() {
        return "1".equals(this.autoModePower);
    }

    public int getBlue() {
        // Integer.valueOf parses a decimal string, so "255" returns 255. Null, "" or "ff" throw
        // NumberFormatException, and no range check is applied.
        return Integer.valueOf(this.blue);
    }

    public int getBrightness() {
        // Parses the same way as the colour getters, so an unset brightness throws
        // NumberFormatException instead of returning 0.
        return Integer.valueOf(this.brightness);
    }

    public boolean getCurrentAutoModePower() {
        return "1".equals(this.currentAutoModePower);
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public boolean getFlashPower() {
        return "1".equals(this.flashPower);
    }

    public int getGreen() {
        return Integer.valueOf(this.green);
    }

    public boolean getLampPower() {
        return "1".equals(this.lampPower);
    }

    public String getLunchEndTime() {
        return this.lunchEndTime;
    }

    public boolean getLunchPower() {
        return "1".equals(this.lunchPower);
    }

    public String getLunchStartTime() {
        return this.lunchStartTime;
    }

    public int getRed() {
        return Integer.valueOf(this.red);
    }

    public String getRgbMode() {
        return this.rgbMode;
    }

    public boolean getRgbPower() {
        return "1".equals(this.rgbPower);
    }

    /**
     * Rewrites the field to "1" when it is null, empty, the text "null" or rejected by isNumeric. The
     * getter therefore changes state, and later reads return "1".
     */
    public String getRunMode() {
        if (this.runMode == null || this.runMode.length() == 0 || "null".equals(this.runMode) || !StringUtils.isNumeric(this.runMode)) {
            // 无效值时默认为 "1"
            this.runMode = "1";
        }
        return this.runMode;
    }

    public String getShiftTime() {
        return this.shiftTime;
    }

    public boolean getShiftTimePower() {
        return "1".equals(this.shiftTimePower);
    }

    public String getTelecontrolState() {
        return this.telecontrolState;
    }

    public int getWhite() {
        return Integer.valueOf(this.white);
    }

    public int getYellow() {
        return Integer.valueOf(this.yellow);
    }

    public void setAcclimatizesPower(String acclimatizesPower) {
        this.acclimatizesPower = acclimatizesPower;
    }

    public void setAutoModePower(String autoModePower) {
        this.autoModePower = autoModePower;
    }

    public void setBlue(String blue) {
        this.blue = blue;
    }

    public void setBrightness(String brightness) {
        this.brightness = brightness;
    }

    public void setCurrentAutoModePower(String currentAutoModePower) {
        this.currentAutoModePower = currentAutoModePower;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setFlashPower(String flashPower) {
        this.flashPower = flashPower;
    }

    public void setGreen(String green) {
        this.green = green;
    }

    public void setLampPower(String lampPower) {
        this.lampPower = lampPower;
    }

    public void setLunchEndTime(String lunchEndTime) {
        this.lunchEndTime = lunchEndTime;
    }

    public void setLunchPower(String lunchPower) {
        this.lunchPower = lunchPower;
    }

    public void setLunchStartTime(String lunchStartTime) {
        this.lunchStartTime = lunchStartTime;
    }

    public void setRed(String red) {
        this.red = red;
    }

    public void setRgbMode(String rgbMode) {
        this.rgbMode = rgbMode;
    }

    public void setRgbPower(String rgbPower) {
        this.rgbPower = rgbPower;
    }

    /**
     * Stores any text, including an invalid run mode. The change to "1" happens only when
     * getRunMode is called later.
     */
    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    public void setShiftTime(String shiftTime) {
        this.shiftTime = shiftTime;
    }

    public void setShiftTimePower(String shiftTimePower) {
        this.shiftTimePower = shiftTimePower;
    }

    public void setTelecontrolState(String telecontrolState) {
        this.telecontrolState = telecontrolState;
    }

    public void setWhite(String white) {
        this.white = white;
    }

    public void setYellow(String yellow) {
        this.yellow = yellow;
    }

    @Override
    public String toString() {
        // Returns a fixed placeholder whatever the fields hold, so logging an instance shows none
        // of its state.
        return "----";
    }
}
