/*
 * Holds a lamp setting as brightness, five colour channels and an optional run mode, all as
 * strings. getSend turns them into dash-separated text. clone copies an instance so one setting
 * can be edited without touching another.
 */
package de.ralteto.rgbled.newmodule.bean;

public class LampInfoSet implements Cloneable {
    /**
     * Channels default to "0" while runMode defaults to null, so a new instance sends
     * "0-0-0-0-0-0".
     */
    private String brightness="0";

    private String white="0";
    private String yellow="0";
    private String red="0";
    private String green="0";
    private String blue="0";
    private String runMode;

    public LampInfoSet() {

    }

    /**
     * Leaves runMode null, so getSend returns only the six channel values.
     */
    public LampInfoSet(String brightness, String white, String yellow, String red, String green, String blue) {
        this.brightness = brightness;
        this.white = white;
        this.yellow = yellow;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public LampInfoSet(String brightness, String white, String yellow, String red, String green, String blue, String runMode) {
        this.brightness = brightness;
        this.white = white;
        this.yellow = yellow;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.runMode = runMode;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a field-by-field copy, and the copy shares the String references.
            // Because String is immutable, setters on one instance do not affect the other.
            return super.clone();
        }catch (CloneNotSupportedException e){
            e.printStackTrace();
            return null;
        }

    }

    public String getBlue() {
        return this.blue;
    }

    public String getBrightness() {
        return this.brightness;
    }

    public String getGreen() {
        return this.green;
    }

    public String getRed() {
        return this.red;
    }

    public String getRunMode() {
        return this.runMode;
    }

    public String getSend() {
        String str = this.brightness + "-" + this.white + "-" + this.yellow + "-" + this.red + "-" + this.green + "-" + this.blue;
        // The mode suffix is added only for a non-null mode other than "0", and it ends with a
        // dash. For example, brightness "80" with white, yellow, red, green and blue set to "0",
        // "0", "255", "0", "10" and runMode "2" gives "80-0-0-255-0-10-2-". With runMode "0" the
        // same values give "80-0-0-255-0-10".
        if (this.runMode != null && !this.runMode.equals("0")) {
            str = str + "-" + this.runMode + "-";
        }
        return str;
    }

    public String getWhite() {
        return this.white;
    }

    public String getYellow() {
        return this.yellow;
    }

    public void setBlue(String blue) {
        this.blue = blue;
    }

    public void setBrightness(String brightness) {
        this.brightness = brightness;
    }

    public void setGreen(String green) {
        this.green = green;
    }

    public void setRed(String red) {
        this.red = red;
    }

    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    public void setWhite(String white) {
        this.white = white;
    }

    public void setYellow(String yellow) {
        this.yellow = yellow;
    }

    @Override
    public String toString() {
        return "LampInfoSet{brightness='" + brightness + "', white='" + white + "', yellow='" + yellow + "', red='" + red + "', green='" + green + "', blue='" + blue + "', runMode='" + runMode + "'}";
    }

}
