package de.ralteto.rgbled.pojo;

/**
 * Holds an hour, a minute and a text with no logic tying them together. The three
 * callbacks have empty bodies and change no state.
 */
public class ObservableModel {
  private int hour;
  private int minute;
  private String text;

  public int getHour() {
    return hour;
  }

  public void onChange(int i) {
  }

  public void setText(String text) {
    this.text = text;
  }

  public int getMinute() {
    return minute;
  }

  public void setHour(int hour) {
    this.hour = hour;
  }

  public String getText() {
    return text;
  }

  public void setMinute(int minute) {
    this.minute = minute;
  }

  public void onPropertyUpdate(int i) {
  }

  public void onPropertyReset(int i) {
  }
}
