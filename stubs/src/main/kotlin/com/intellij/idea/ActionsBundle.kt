// Stand-in for the host's bundle of action texts.
package com.intellij.idea

object ActionsBundle {
  private val texts = mapOf("action.EditorCopy.text" to "Copy")

  @JvmStatic fun message(key: String, vararg params: Any): String = texts[key] ?: key
}
