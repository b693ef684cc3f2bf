// Stand-in for the host's JBFont: the look and feel's label font and its sizes.
package com.intellij.util.ui;

import java.awt.Font;
import javax.swing.UIManager;

public class JBFont extends Font {
  private JBFont(Font font) { super(font); }

  public static JBFont label() {
    Font f = UIManager.getFont("Label.font");
    return new JBFont(f != null ? f : new Font(Font.DIALOG, Font.PLAIN, 13));
  }

  public static JBFont medium() { return label().biggerOn(-1); }

  public static JBFont small() { return label().biggerOn(-2); }

  public JBFont biggerOn(float size) { return new JBFont(deriveFont(getSize2D() + size)); }

  public JBFont asBold() { return new JBFont(deriveFont(BOLD)); }
}
