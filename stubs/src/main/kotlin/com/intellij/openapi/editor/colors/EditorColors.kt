// Stand-in for the host's editor colour schemes: one global scheme, the default colours of the common language keys and of the diff's removed and inserted text, its background, foreground and font.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors as Keys
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.util.messages.Topic
import java.awt.Color
import java.awt.Font

/** The styles of the editor font, as ordered by [Font]'s style constants. */
enum class EditorFontType { PLAIN, BOLD, ITALIC, BOLD_ITALIC }

interface EditorColorsScheme {
  fun getAttributes(key: TextAttributesKey): TextAttributes?
  /** The background of editors: the look and feel's for text areas. */
  val defaultBackground: Color get() = javax.swing.UIManager.getColor("TextArea.background") ?: Color.WHITE
  /** The text colour of editors: the look and feel's for text areas. */
  val defaultForeground: Color get() = javax.swing.UIManager.getColor("TextArea.foreground") ?: Color.BLACK
  /** The host editor's font, monospaced at 13 points, in [type]'s style. */
  fun getFont(type: EditorFontType) = Font(Font.MONOSPACED, type.ordinal, 13)
}

fun interface EditorColorsListener {
  fun globalSchemeChange(scheme: EditorColorsScheme?)
}

class EditorColorsManager private constructor() {
  val globalScheme: EditorColorsScheme = object : EditorColorsScheme {
    private fun attributes(rgb: Int, font: Int) = TextAttributes().apply { foregroundColor = Color(rgb); fontType = font }
    private val attributes =
      mapOf(Keys.KEYWORD to attributes(0x0033B3, Font.BOLD), Keys.STRING to attributes(0x067D17, Font.PLAIN), Keys.LINE_COMMENT to attributes(0x8C8C8C, Font.ITALIC),
        TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT") to TextAttributes().apply { backgroundColor = Color(0xFFD6D6) },
        TextAttributesKey.createTextAttributesKey("DIFF_INSERTED") to TextAttributes().apply { backgroundColor = Color(0xC8F0C8) })

    override fun getAttributes(key: TextAttributesKey) = attributes[key]
  }

  companion object {
    @JvmField val TOPIC: Topic<EditorColorsListener> = Topic(EditorColorsListener::class.java, Topic.BroadcastDirection.TO_DIRECT_CHILDREN)
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance(): EditorColorsManager = instance
  }
}
