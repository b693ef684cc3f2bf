package com.android.studio.ml.util

import com.android.tools.idea.studiobot.Content
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Splits markdown into its blocks fenced with ``` and the text between them, keeping every character. */
class MarkdownChunker {
  fun chunk(text: String): List<String> {
    val chunks = mutableListOf<String>()
    val current = StringBuilder()
    var inCode = false
    fun flush() { if (current.isNotEmpty()) chunks += current.toString(); current.clear() }
    for (line in text.split(Regex("(?<=\n)"))) {
      // Inside a block only a bare fence closes it; a ```lang line there is code.
      val fence = line.startsWith("```") && (!inCode || line.trim() == "```")
      if (fence && !inCode) flush()
      current.append(line)
      if (fence) { inCode = !inCode; if (!inCode) flush() }
    }
    flush()
    return chunks
  }
}

/**
 * A model's streamed text, which carries no citations or metadata, joined into whole lines, a fenced code block only once it is
 * closed; the rest comes at the end. Other contents pass as they come, after the text before them.
 */
fun Flow<Content>.inWholeLines(): Flow<Content> = flow {
  val text = StringBuilder()
  collect { content ->
    if (content is Content.TextContent) text.append(content.text)
    val end = if (content is Content.TextContent) wholeLinesOutsideCode(text) else text.length
    if (end > 0) {
      emit(Content.TextContent(text.substring(0, end)))
      text.delete(0, end)
    }
    if (content !is Content.TextContent) emit(content)
  }
  if (text.isNotEmpty()) emit(Content.TextContent(text.toString()))
}

/** The length of [text]'s longest start of whole lines that ends outside a code block. */
private fun wholeLinesOutsideCode(text: CharSequence): Int {
  var end = 0
  var inCode = false
  var start = 0
  while (true) {
    val next = text.indexOf('\n', start).takeIf { it >= 0 } ?: return end
    if (text.startsWith("```", start)) inCode = !inCode
    start = next + 1
    if (!inCode) end = start
  }
}
