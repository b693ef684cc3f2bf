// Stand-in for the host's console filter: marks ranges of a shown line, each with a hyperlink.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

interface Filter {
  /** [entireLength] is the length of the text up to the end of [line]. */
  fun applyFilter(line: String, entireLength: Int): Result?

  class ResultItem(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?)

  class Result(val resultItems: List<ResultItem>)
}

/** What a console link does when clicked. */
interface HyperlinkInfo {
  fun navigate(project: Project)
}
