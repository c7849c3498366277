/*
 * Holds two independent strings, left and right, each null until set, with no logic relating them.
 */
package de.ralteto.rgbled.pojo;

public class TextPair {
  private String left;
  private String right;

  public String getRight() {
    return right;
  }

  public void setRight(String right) {
    this.right = right;
  }

  public String getLeft() {
    return left;
  }

  public void setLeft(String left) {
    this.left = left;
  }
}
