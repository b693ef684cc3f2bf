// Stand-in for the host's customizer of the editors an EditorTextField makes.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;

public interface EditorSettingsProvider {
  void customizeSettings(EditorEx editor);
}
