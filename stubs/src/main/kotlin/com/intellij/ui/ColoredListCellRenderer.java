// Stand-in for the host's ColoredListCellRenderer: a list cell label whose text the subclass appends.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Insets;
import javax.swing.*;

public abstract class ColoredListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
  public Insets ipad = new Insets(1, 2, 1, 2);

  protected ColoredListCellRenderer() { setOpaque(true); }

  protected abstract void customizeCellRenderer(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

  /**
   * Fragments are joined as plain text here; the host's renderer keeps each fragment with its own
   * text attributes.
   */
  public void append(String fragment) { setText(getText() + fragment); }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
    setText("");
    setIcon(null);
    setFont(list.getFont());
    setBackground(selected ? list.getSelectionBackground() : list.getBackground());
    setForeground(selected ? list.getSelectionForeground() : list.getForeground());
    setBorder(BorderFactory.createEmptyBorder(ipad.top, ipad.left, ipad.bottom, ipad.right));
    customizeCellRenderer(list, value, index, selected, hasFocus);
    return this;
  }
}
