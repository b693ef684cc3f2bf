// Stand-in for the host's editor colour schemes: one global scheme, the default colours of the common language keys.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors as Keys
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.messages.Topic
import java.awt.Color
import java.awt.Font

interface EditorColorsScheme {
  fun getAttributes(key: TextAttributesKey): TextAttributes?
}

fun interface EditorColorsListener {
  fun globalSchemeChange(scheme: EditorColorsScheme?)
}

class EditorColorsManager private constructor() {
  val globalScheme: EditorColorsScheme = object : EditorColorsScheme {
    private fun attributes(rgb: Int, font: Int) = TextAttributes().apply { foregroundColor = Color(rgb); fontType = font }
    private val attributes =
      mapOf(Keys.KEYWORD to attributes(0x0033B3, Font.BOLD), Keys.STRING to attributes(0x067D17, Font.PLAIN), Keys.LINE_COMMENT to attributes(0x8C8C8C, Font.ITALIC))

    override fun getAttributes(key: TextAttributesKey) = attributes[key]
  }

  companion object {
    @JvmField val TOPIC: Topic<EditorColorsListener> = Topic(EditorColorsListener::class.java, Topic.BroadcastDirection.TO_DIRECT_CHILDREN)
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance(): EditorColorsManager = instance
  }
}
