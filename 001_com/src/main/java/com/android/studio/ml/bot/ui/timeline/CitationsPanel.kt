/*
 * Shows a bordered box of source citations, with a bold title and a toggle link above an HTML list
 * in a selectable text pane. Citations accumulate in an insertion-ordered set through
 * appendCitations. Every change, toggle or look-and-feel refresh re-runs renderCitations, which
 * drops repeats by key, builds a list of at most five entries unless expanded, and updates the
 * toggle's text, icon and visibility. Local file paths are shown relative to the project directory
 * when they can be resolved.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.bot.ui.RoundedRectangleBorder
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.afterLaFChanges
import com.android.studio.ml.util.createTimelineCss
import com.android.tools.idea.studiobot.Citation
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.Icon
import javax.swing.text.html.HTMLEditorKit

/**
 * This panel encapsulates a header with a title and a number of citations.
 * [SelectableTextPane] is used for displaying the citations text field.
 */
internal class CitationsPanel(private val project: Project,
                             disposable: Disposable,
                             onCopyWithoutSelection: () -> Unit,
                             title: String,
                             panelIcon: Icon) : BorderLayoutPanel() {
  companion object {
    /**
     * With 8 distinct citations the collapsed view lists the first 5 and the toggle reads showAll
     * with 8, and with 5 or fewer the toggle is hidden.
     */
    private const val MAX_NON_COLLAPSING_CITATIONS = 5
  }

  /**
   * Keeps first-insertion order and drops equal citations, while citations that differ but share a
   * key are filtered later by distinctCitations.
   */
  private val citations: LinkedHashSet<Citation> = linkedSetOf()
  private var isExpanded = false
    set(value) {
      field = value
      renderCitations()
    }
  private val titleLabel: ResponsiveJBLabel = ResponsiveJBLabel(title) { font = JBFont.label().asBold() }
    .apply {
      icon = panelIcon
      iconTextGap = JBUIScale.scale(6)
    }

  /**
   * Built while citations is still empty, so the count here is 0 until renderCitations sets the
   * real one.
   */
  private val collapseExpandLabel = HyperlinkLabel(message("sml.studiobot.citations.showAll", citations.size)).apply {
    icon = AllIcons.General.ChevronDown
    setIconAtRight(true)
    iconTextGap = 0
    addHyperlinkListener { isExpanded = !isExpanded }
    setUseIconAsLink(true)
  }

  private val topPanel = BorderLayoutPanel().apply {
    isOpaque = false
    addToCenter(titleLabel)
    addToRight(collapseExpandLabel)
  }

  internal val citationsText = SelectableTextPane(onCopyWithoutSelection)

  private class CitationsBorder : RoundedRectangleBorder(
    StudioBotUi.Metrics.Timeline.Message.BotResponse.Citations.insets,
    StudioBotUi.Metrics.Timeline.Message.BotResponse.Citations.cornerRadius,
    StudioBotUi.Colors.Timeline.Message.BotResponse.Citations.background
  )

  init {
    border = CitationsBorder()
    isOpaque = false

    addToTop(topPanel)
    addToBottom(citationsText)


    // Assumes the pane's editor kit is an HTMLEditorKit, and the cast fails otherwise. The
    // stylesheet is re-applied before rendering so the list picks up the current theme's styles.
    afterLaFChanges(disposable) {
      (citationsText.editorKit as HTMLEditorKit).styleSheet = createTimelineCss()
      renderCitations()
    }
  }

  fun appendCitations(citations: Collection<Citation>) {
    // error() throws IllegalStateException, so callers must skip empty batches.
    if (citations.isEmpty()) {
      error("The citations list must not be empty")
    }

    this.citations.addAll(citations)
    renderCitations()
  }

  fun clear() {
    citations.clear()
    renderCitations()
  }

  /**
   * A web citation without a URL produces no item, a remote repository gives a link followed by
   * its file path as text, and a local file gives plain text. Displayed text goes through
   * BreakMarkerInserter, while href keeps the raw URL.
   */
  fun createUlTag(citations: Collection<Citation>): HtmlChunk.Element {
    return HtmlBuilder(). apply {
      citations.forEach {
        when (it) {
          is Citation.Web -> {
            val url = it.url
            if (!url.isNullOrEmpty()) {
              append(HtmlChunk.li().child(HtmlChunk.tag("a").addText(BreakMarkerInserter.insertBreakMarkersInLongTokens(url)).attr("href", url)))
            }
          }
          is Citation.RemoteRepository -> append(HtmlChunk.li().children(
            HtmlChunk.tag("a").addText(BreakMarkerInserter.insertBreakMarkersInLongTokens(it.repositoryUrl)).attr("href", it.repositoryUrl),
            HtmlChunk.text(BreakMarkerInserter.insertBreakMarkersInLongTokens(" with file path ${it.filePath}"))
          ))
          is Citation.LocalFile -> append(HtmlChunk.li().child(HtmlChunk.text(BreakMarkerInserter.insertBreakMarkersInLongTokens(shortenFilePath(it.filePath)))))
        }
      }
    }.wrapWith(HtmlChunk.ul())
  }

  private fun shortenFilePath(filePath: String): String {
    // Returns the input unchanged when the file is not found in the local file system, the project
    // directory cannot be guessed, or the file lies outside it. For example, /work/proj/app/A.kt
    // under /work/proj becomes app/A.kt.
    val file = LocalFileSystem.getInstance().findFileByPath(filePath) ?: return filePath
    val projectDir = ProjectUtil.guessProjectDir(project) ?: return filePath

    return VfsUtilCore.getRelativePath(file, projectDir) ?: filePath
  }

  internal fun renderCitations() {
    when {
      // With nothing to show, the text is cleared and the toggle hidden, and the label text and
      // icon are left as they were.
      citations.isEmpty() -> {
        citationsText.text = null
        collapseExpandLabel.isVisible = false
        return
      }
    }

    val distinct = distinctCitations(citations)

    // take already stops at the list's end, so with 3 distinct citations the collapsed view shows
    // all 3.
    val ulTag = createUlTag(if (isExpanded) distinct else distinct.take(distinct.size.coerceAtMost(MAX_NON_COLLAPSING_CITATIONS)))
    // The marker text is swapped for <wbr> only after the HTML is serialized, so it lands as a
    // real tag rather than escaped text and lets long tokens wrap there.
    citationsText.text = HtmlBuilder().append(ulTag).wrapWithHtmlBody().toString().replace("%%%%%break-goes-here%%%%%", "<wbr>")

    collapseExpandLabel.isVisible = distinct.size > MAX_NON_COLLAPSING_CITATIONS
    collapseExpandLabel.setHyperlinkText(if (isExpanded) message("sml.studiobot.citations.showLess") else message("sml.studiobot.citations.showAll", distinct.size))
    collapseExpandLabel.icon = if (isExpanded) AllIcons.General.ChevronUp else AllIcons.General.ChevronDown
  }

  private fun distinctCitations(citations: LinkedHashSet<Citation>): List<Citation> {
    val seen = hashSetOf<String?>()

    // The first citation for each key wins. The key is the URL for a web citation, the repository
    // URL joined to the file path for a remote one, and the path for a local file. A web key can
    // be null, and the set keeps a single null.
    return citations.fold(mutableListOf<Citation>()) { acc, citation ->
      val distinctBy = when (citation) {
        is Citation.Web -> citation.url
        is Citation.RemoteRepository -> citation.repositoryUrl + citation.filePath
        is Citation.LocalFile -> citation.filePath
      }

      if (seen.add(distinctBy)) acc.add(citation)
      acc
    }
  }

  /**
   * Returns a new list of the raw set, including entries that distinctCitations hides from the
   * display.
   */
  fun currentCitations(): List<Citation> = citations.toList()
}
