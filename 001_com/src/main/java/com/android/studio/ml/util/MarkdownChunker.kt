package com.android.studio.ml.util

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
