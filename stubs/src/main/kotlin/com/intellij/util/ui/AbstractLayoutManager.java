// Stand-in for the host's AbstractLayoutManager: a LayoutManager2 with no-op defaults.
package com.intellij.util.ui;

import java.awt.*;

public abstract class AbstractLayoutManager implements LayoutManager2 {
  @Override public void addLayoutComponent(Component comp, Object constraints) {}
  @Override public void addLayoutComponent(String name, Component comp) {}
  @Override public void removeLayoutComponent(Component comp) {}
  @Override public Dimension minimumLayoutSize(Container parent) { return new Dimension(0, 0); }
  @Override public Dimension maximumLayoutSize(Container target) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }
  @Override public float getLayoutAlignmentX(Container target) { return 0.5f; }
  @Override public float getLayoutAlignmentY(Container target) { return 0.5f; }
  @Override public void invalidateLayout(Container target) {}
}
