// Stand-in for the host's Configurable: a settings page that builds its component and applies it.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();
  JComponent createComponent();
  boolean isModified();
  void apply() throws ConfigurationException;
  default void reset() {}
  default void disposeUIResources() {}

  interface VariableProjectAppLevel { boolean isProjectLevel(); }
}
