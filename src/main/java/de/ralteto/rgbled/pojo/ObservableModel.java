package de.ralteto.rgbled.pojo;

/**
 * Holds a change id, a property id and a text with no logic tying them together. The three
 * callbacks have empty bodies and change no state.
 */
public class ObservableModel {
  private int changeId;
  private int propertyId;
  private String text;

  public int getChangeId() {
    return changeId;
  }

  public void onChange(int i) {
  }

  public void setText(String text) {
    this.text = text;
  }

  public int getPropertyId() {
    return propertyId;
  }

  public void setChangeId(int changeId) {
    this.changeId = changeId;
  }

  public String getText() {
    return text;
  }

  public void setPropertyId(int propertyId) {
    this.propertyId = propertyId;
  }

  public void onPropertyUpdate(int i) {
  }

  public void onPropertyReset(int i) {
  }
}
