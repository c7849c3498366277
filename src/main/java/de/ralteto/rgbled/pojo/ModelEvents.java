/*
 * Pairs two ModelRGB settings in a Serializable holder, one in the start-event slot and one in the
 * end-event slot. Both stay null until set.
 */
package de.ralteto.rgbled.pojo;

import java.io.Serializable;

public class ModelEvents implements Serializable {
  private ModelRGB modelRGBEndEvent;
  private ModelRGB modelRGBStartEvent;

  public ModelRGB getModelRGBEndEvent() {
    return modelRGBEndEvent;
  }

  public ModelRGB getModelRGBStartEvent() {
    return modelRGBStartEvent;
  }

  public void setModelRGBEndEvent(ModelRGB modelRGBEndEvent) {
    this.modelRGBEndEvent = modelRGBEndEvent;
  }

  public void setModelRGBStartEvent(ModelRGB modelRGBStartEvent) {
    this.modelRGBStartEvent = modelRGBStartEvent;
  }
}
