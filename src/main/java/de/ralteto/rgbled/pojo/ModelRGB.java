/*
 * Holds one colour setting for Android data binding: five int channels, each with a display label,
 * a hex colour with its label, and a date and time. Setting a channel through its int setter
 * rebuilds the label from a string resource and notifies bound views of both changes, so views
 * read the labels without formatting them. The date, time, day and start-flag fields are plain
 * values that raise no notifications.
 */
package de.ralteto.rgbled.pojo;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import de.ralteto.rgbled.le.R;
import de.ralteto.rgbled.newmodule.APP;

import java.io.Serializable;

public class ModelRGB extends BaseObservable implements Serializable {

  /**
   * Each int channel and its Value label should change together. Only the int setters keep them in
   * step; calling a Value setter directly changes the label alone.
   */
  private int colorBlue;
  private String colorBlueValue;
  private int colorColdWhite;
  private String colorColdWhiteValue;
  private int colorGreen;
  private String colorGreenValue;
  private String colorHexa;
  private String colorHexaValue;
  private int colorRed;
  private String colorRedValue;
  private int colorWarmWhite;
  private String colorWarmWhiteValue;
  private int date;
  private int dayCode;
  private String dayOfTheWeek;
  private int hour;
  private boolean isStartEvent;
  private int minute;
  private int month;
  private String selectedTime;
  private int year;

  /**
   * Reads string resources through APP.instance, so the application instance must exist before any
   * ModelRGB is built. Channels start at 0, and each label is its resource text followed directly
   * by 0.
   */
  public ModelRGB() {
    colorRed = 0;
    colorGreen = 0;
    colorBlue = 0;
    colorColdWhite = 0;
    colorWarmWhite = 0;
    colorRedValue = APP.instance.getBaseContext().getString(R.string.Red) + colorRed;
    colorBlueValue = APP.instance.getBaseContext().getString(R.string.Blue) + colorBlue;
    colorGreenValue = APP.instance.getBaseContext().getString(R.string.Green) + colorGreen;
    colorColdWhiteValue = APP.instance.getBaseContext().getString(R.string.Cold_White) + colorColdWhite;
    colorWarmWhiteValue = APP.instance.getBaseContext().getString(R.string.Warm_White) + colorWarmWhite;
    colorHexa = "#000000";
    // The hex label wraps the code, so "#000000" becomes "Color(#000000)".
    colorHexaValue = "Color(" + colorHexa +")";
  }

  @Bindable
  public int getColorBlue() {
    return colorBlue;
  }

  @Bindable
  public String getColorBlueValue() {
    return colorBlueValue;
  }

  @Bindable
  public int getColorColdWhite() {
    return colorColdWhite;
  }

  @Bindable
  public String getColorColdWhiteValue() {
    return colorColdWhiteValue;
  }

  @Bindable
  public int getColorGreen() {
    return colorGreen;
  }

  @Bindable
  public String getColorGreenValue() {
    return colorGreenValue;
  }

  @Bindable
  public String getColorHexa() {
    return colorHexa;
  }

  @Bindable
  public String getColorHexaValue() {
    return colorHexaValue;
  }

  @Bindable
  public int getColorRed() {
    return colorRed;
  }

  @Bindable
  public String getColorRedValue() {
    return colorRedValue;
  }

  @Bindable
  public int getColorWarmWhite() {
    return colorWarmWhite;
  }

  @Bindable
  public String getColorWarmWhiteValue() {
    return colorWarmWhiteValue;
  }

  public int getDate() {
    return date;
  }

  public int getDayCode() {
    return dayCode;
  }

  public String getDayOfTheWeek() {
    return dayOfTheWeek;
  }

  public int getHour() {
    return hour;
  }

  public int getMinute() {
    return minute;
  }

  public int getMonth() {
    return month;
  }

  public String getSelectedTime() {
    return selectedTime;
  }

  public int getYear() {
    return year;
  }

  public boolean isStartEvent() {
    return isStartEvent;
  }

  public void setColorBlue(int colorBlue) {
    this.colorBlue = colorBlue;
    // The label is the resource text with the number appended and no separator, so
    // setColorBlue(128) ends the label in "128". The label's notification fires before the
    // channel's own.
    setColorBlueValue(APP.instance.getBaseContext().getString(R.string.Blue) + colorBlue);
    // Each setter here passes its own distinct literal id to notifyPropertyChanged, and observers
    // registered on this object receive that id. An id must not be reused for another property.
    notifyPropertyChanged(9);
  }

  public void setColorBlueValue(String colorBlueValue) {
    this.colorBlueValue = colorBlueValue;
    notifyPropertyChanged(6);
  }

  public void setColorColdWhite(int colorColdWhite) {
    this.colorColdWhite = colorColdWhite;
    setColorColdWhiteValue(APP.instance.getBaseContext().getString(R.string.Cold_White) + colorColdWhite);
    notifyPropertyChanged(7);
  }

  public void setColorColdWhiteValue(String colorColdWhiteValue) {
    this.colorColdWhiteValue = colorColdWhiteValue;
    notifyPropertyChanged(8);
  }

  public void setColorGreen(int colorGreen) {
    this.colorGreen = colorGreen;
    setColorGreenValue(APP.instance.getBaseContext().getString(R.string.Green) + colorGreen);
    notifyPropertyChanged(5);
  }

  public void setColorGreenValue(String colorGreenValue) {
    this.colorGreenValue = colorGreenValue;
    notifyPropertyChanged(12);
  }

  /**
   * Updates only the hex code and does not rebuild colorHexaValue. Callers that need the two to
   * match must also call setColorHexaValue.
   */
  public void setColorHexa(String colorHexa) {
    this.colorHexa = colorHexa;
    notifyPropertyChanged(2);
  }

  public void setColorHexaValue(String colorHexaValue) {
    this.colorHexaValue = colorHexaValue;
    notifyPropertyChanged(11);
  }

  public void setColorRed(int colorRed) {
    this.colorRed = colorRed;
    setColorRedValue(APP.instance.getBaseContext().getString(R.string.Red) + colorRed);
    notifyPropertyChanged(4);
  }

  public void setColorRedValue(String colorRedValue) {
    this.colorRedValue = colorRedValue;
    notifyPropertyChanged(1);
  }

  public void setColorWarmWhite(int colorWarmWhite) {
    this.colorWarmWhite = colorWarmWhite;
    setColorWarmWhiteValue(APP.instance.getBaseContext().getString(R.string.Warm_White) + colorWarmWhite);
    notifyPropertyChanged(10);
  }

  public void setColorWarmWhiteValue(String colorWarmWhiteValue) {
    this.colorWarmWhiteValue = colorWarmWhiteValue;
    notifyPropertyChanged(3);
  }

  /**
   * The date, time and day setters store the value without any property-change notification.
   */
  public void setDate(int date) {
    this.date = date;
  }

  public void setDayCode(int dayCode) {
    this.dayCode = dayCode;
  }

  public void setDayOfTheWeek(String dayOfTheWeek) {
    this.dayOfTheWeek = dayOfTheWeek;
  }

  public void setHour(int hour) {
    this.hour = hour;
  }

  public void setMinute(int minute) {
    this.minute = minute;
  }

  public void setMonth(int month) {
    this.month = month;
  }

  public void setSelectedTime(String selectedTime) {
    this.selectedTime = selectedTime;
  }

  /**
   * Sets the flag read by isStartEvent. Like the date and time fields, it raises no notification.
   */
  public void setStartEvent(boolean startEvent) {
    isStartEvent = startEvent;
  }

  public void setYear(int year) {
    this.year = year;
  }

}
