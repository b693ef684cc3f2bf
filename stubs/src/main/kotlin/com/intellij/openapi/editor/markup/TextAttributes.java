// Stand-in for the core's TextAttributes: the core's copy lacks the setters, so this one, keeping the core's members, comes first on the class path.
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.util.Objects;

public class TextAttributes implements Cloneable {
  public static final TextAttributes ERASE_MARKER = new TextAttributes();
  private Color foreground, background, effectColor, errorStripeColor;
  private EffectType effectType;
  private int fontType;

  public Color getForegroundColor() { return foreground; }
  public void setForegroundColor(Color color) { foreground = color; }
  public Color getBackgroundColor() { return background; }
  public void setBackgroundColor(Color color) { background = color; }
  /**
   * Effect colour, effect type and error stripe colour always stay null in this stub, which has no
   * setters for them, unlike the platform's class with setEffectColor, setEffectType and
   * setErrorStripeColor.
   */
  public Color getEffectColor() { return effectColor; }
  public Color getErrorStripeColor() { return errorStripeColor; }
  public EffectType getEffectType() { return effectType; }
  public int getFontType() { return fontType; }
  public void setFontType(int type) { fontType = type; }

  @Override public TextAttributes clone() {
    try { return (TextAttributes) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
  }
  @Override public boolean equals(Object o) {
    return o instanceof TextAttributes t && Objects.equals(foreground, t.foreground) && Objects.equals(background, t.background)
           && Objects.equals(effectColor, t.effectColor) && Objects.equals(errorStripeColor, t.errorStripeColor) && effectType == t.effectType && fontType == t.fontType;
  }
  @Override public int hashCode() { return Objects.hash(foreground, background, effectColor, errorStripeColor, effectType, fontType); }
  @Override public String toString() { return "TextAttributes[" + foreground + "," + background + "," + fontType + "]"; }
}
