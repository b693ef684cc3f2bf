package com.android.studio.ml.bot.ui.timeline

/** Marks where long words may wrap; the HTML made of the text turns each marker into `<wbr>`. */
object BreakMarkerInserter {
  const val BREAK_MARKER = "%%%%%break-goes-here%%%%%"
  private const val MAX_TOKEN_LENGTH = 20
  private val longToken = Regex("\\S{${MAX_TOKEN_LENGTH + 1},}")

  /** [text] with a marker after every [MAX_TOKEN_LENGTH] characters of a longer word. */
  fun insertBreakMarkersInLongTokens(text: String): String =
    text.replace(longToken) { it.value.chunked(MAX_TOKEN_LENGTH).joinToString(BREAK_MARKER) }
}
