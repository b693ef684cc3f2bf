package com.android.studio.ml.logcat

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project

/** Turns the "ask" text that [GeminiExceptionMessageRewriter] puts after an exception into a link that stages the exception in the chat. */
class StudioBotFilter(private val editor: EditorEx) : Filter {
  companion object {
    val linkText = DefaultBrandingProviderFactory.forFirstParty().askText
  }

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val start = line.indexOf(linkText)
    if (start < 0) return null
    val lineStart = entireLength - line.length
    return Filter.Result(listOf(Filter.ResultItem(lineStart + start, lineStart + start + linkText.length, AskHyperlinkInfo(editor, lineStart))))
  }

  private class AskHyperlinkInfo(private val editor: EditorEx, private val lineStart: Int) : HyperlinkInfo {
    private val marker: RangeMarker = editor.document.createRangeMarker(lineStart, lineStart + 1)

    override fun navigate(project: Project) {
      if (!marker.isValid) return
      StudioBot.getInstance().chat(project).stageChatQuery("Explain this exception:\n${exceptionAt(editor.document.text, marker.startOffset)}", StudioBot.RequestSource.EDITOR)
    }
  }
}

/** The exception whose first line starts at [lineStart] of [text]: that line without the link, and the indented or "Caused by" lines after it. */
internal fun exceptionAt(text: String, lineStart: Int): String {
  val lines = text.substring(lineStart).lines()
  val rest = lines.drop(1).takeWhile { it.startsWith(" ") || it.startsWith("\t") || it.startsWith("Caused by") }
  return (listOf(lines.first().replace(" ${StudioBotFilter.linkText}", "")) + rest).joinToString("\n")
}
