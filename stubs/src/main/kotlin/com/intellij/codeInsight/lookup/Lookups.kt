// Stand-in for the host's code completion lookup: the lookup an editor shows, if any, and its colour key.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.util.Key

interface Lookup {
  val isFocused: Boolean

  companion object {
    val LOOKUP_COLOR: ColorKey = ColorKey.createColorKey("LOOKUP_COLOR")
  }
}

object LookupManager {
  /** Set on an editor while it shows a lookup; the host's plain editor shows none. */
  val ACTIVE = Key.create<Lookup>("lookup.active")
  fun getActiveLookup(editor: Editor?): Lookup? = editor?.getUserData(ACTIVE)
}
