// Stand-in for the host's colour schemes: EditorColorsManager and its global EditorColorsScheme (the host's plain editor sets no colours).
package com.intellij.openapi.editor.colors

interface EditorColorsScheme

class EditorColorsManager {
  val globalScheme = object : EditorColorsScheme {}

  companion object {
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance() = instance
  }
}
