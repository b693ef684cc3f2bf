// Stand-in for the host's JBLabel: a JLabel that can wrap its text, be copied from, open its links and take a dimmer font colour.
package com.intellij.ui.components;

import com.intellij.util.ui.UIUtil;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.accessibility.AccessibleHypertext;
import com.intellij.ide.BrowserUtil;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class JBLabel extends JLabel {
  private boolean copyable;
  private boolean autoWrapping;
  private String plainText;
  private MouseAdapter linkListener;

  public JBLabel() { this(""); }
  public JBLabel(String text) { this(text, null, LEADING); }
  public JBLabel(Icon icon) { this("", icon, CENTER); }
  public JBLabel(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
    addMouseListener(new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent e) {
        if (copyable && e.getClickCount() == 2) {
          StringSelection s = new StringSelection(String.valueOf(plainText).replaceAll("<[^>]*>", ""));
          getToolkit().getSystemClipboard().setContents(s, null);
        }
      }
    });
  }

  @Override public void setText(String text) {
    plainText = text == null ? "" : text;
    super.setText(autoWrapping && !plainText.startsWith("<html>") ? "<html>" + plainText + "</html>" : plainText);
  }

  /** A wrapping label is as tall as its text wrapped at its current width. */
  @Override public java.awt.Dimension getPreferredSize() {
    java.awt.Dimension d = super.getPreferredSize();
    javax.swing.text.View v = (javax.swing.text.View) getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
    java.awt.Insets in = getInsets();
    int w = getWidth() - in.left - in.right - (getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap());
    if (!autoWrapping || v == null || isPreferredSizeSet() || getWidth() <= 0 || getWidth() >= d.width) return d;
    v.setSize(w, 0);
    return new java.awt.Dimension(getWidth(), Math.max(d.height, (int) Math.ceil(v.getPreferredSpan(javax.swing.text.View.Y_AXIS)) + in.top + in.bottom));
  }

  /** A new width lays the parents out again when the wrapped text needs another height. */
  @Override public void reshape(int x, int y, int w, int h) {
    int before = autoWrapping ? getPreferredSize().height : 0;
    super.reshape(x, y, w, h);
    if (autoWrapping && getPreferredSize().height != before) javax.swing.SwingUtilities.invokeLater(this::revalidate);
  }

  public boolean isCopyable() { return copyable; }

  /** A copyable label's text is copied to the clipboard on a double click. */
  public void setCopyable(boolean copyable) { this.copyable = copyable; }

  public boolean isAllowAutoWrapping() { return autoWrapping; }
  public boolean getAllowAutoWrapping() { return autoWrapping; }

  /** Wraps the text at the label's width (as HTML). */
  public void setAllowAutoWrapping(boolean allow) { autoWrapping = allow; setText(plainText); }

  /** Sets HTML [text] whose links open in the browser when clicked. */
  public void setTextWithLinks(String text) {
    setText(text);
    if (linkListener != null) return;
    linkListener = new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent e) {
        if (!(getAccessibleContext().getAccessibleText() instanceof AccessibleHypertext h)) return;
        int link = h.getLinkIndex(h.getIndexAtPoint(e.getPoint()));
        if (link >= 0) BrowserUtil.browse(String.valueOf(h.getLink(link).getAccessibleActionObject(0)));
      }
    };
    addMouseListener(linkListener);
  }

  public void setFontColor(UIUtil.FontColor color) {
    setForeground(color == UIUtil.FontColor.BRIGHTER ? UIUtil.getLabelInfoForeground() : javax.swing.UIManager.getColor("Label.foreground"));
  }
}
