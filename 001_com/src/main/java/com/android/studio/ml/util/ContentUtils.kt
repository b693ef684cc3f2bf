package com.android.studio.ml.util

import com.android.tools.idea.studiobot.MimeType

object ContentUtils {
  /** The [code] of a fenced block, and the [language] its fence names. */
  data class CodeBlockData(val code: String, val language: MimeType?)

  /** Reads a block fenced with ```, the fence naming its language (e.g. `kotlin` for text/kotlin) or nothing. */
  fun getCodeBlockData(text: String): CodeBlockData {
    val lines = text.trim().lines()
    val language = lines.first().removePrefix("```").trim().takeIf { it.isNotEmpty() }?.let { MimeType("text/${it.lowercase()}") }
    val code = lines.drop(1).let { if (it.lastOrNull()?.trim() == "```") it.dropLast(1) else it }
    return CodeBlockData(code.joinToString("\n"), language)
  }
}
