/*
 * Shows the text of one or more message chunks as HTML in a selectable text pane. The font, color
 * and stylesheet are set at construction and again after each look-and-feel change. displayChunk
 * replaces the content with the current chunk and resets the chunk list to that one chunk.
 * appendChunk parses the existing and new HTML, wraps the new chunk's loose inline content into
 * paragraphs, appends it to the body and rebuilds the pane's document.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.addParagraphStyleToHead
import com.android.studio.ml.util.afterLaFChanges
import com.android.studio.ml.util.createTimelineCss
import com.android.studio.ml.util.injectSpacingStylesInHead
import com.android.studio.ml.util.registerUiInspectorInfoProvider
import com.android.studio.ml.util.removeFirstParagraphTopMargin
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBFont
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

class TextChunkPanel(
  disposable: Disposable,
  onCopyMessage: () -> Unit,
  onAddToLibrary: AddToPromptLibraryActionContext
) :
  ChunkPanel<MessageChunk.TextMessageChunk>(
    disposable
  ) {
  private val logger = thisLogger()
  private val messageText = SelectableTextPane(onCopyMessage, onAddToLibrary)
  /**
   * displayChunk resets this list to a single chunk, and appendChunk adds to its end.
   */
  var chunks: List<MessageChunk.TextMessageChunk> = emptyList()
    private set

  init {
    setContent(messageText)
    isOpaque = false
    updateEditorPaneStyle()
    afterLaFChanges(disposable) {
      updateEditorPaneStyle()
    }
    // The inspector sees the pane's HTML reduced to plain text by Jsoup under the logicalText key.
    registerUiInspectorInfoProvider(this) {
      mapOf(
        "logicalText" to Jsoup.parse(messageText.text).text()
      )
    }
  }

  private fun updateEditorPaneStyle() {
    messageText.font = JBFont.label()
    messageText.foreground = StudioBotUi.Colors.Timeline.Chunk.foreground()
    messageText.resetEditorKit(createTimelineCss())
  }

  @RequiresEdt
  override fun displayChunk() {
    logger.trace("Displaying text chunk: $chunk")
    val injectedSpacingStyles = injectSpacingStylesInHead(
      removeFirstParagraphTopMargin(chunk.text)
    )
    messageText.text = injectedSpacingStyles
    chunks = listOf(chunk)
    revalidateAndRepaint(this)
  }

  fun appendChunk(chunk: MessageChunk.TextMessageChunk) {
    // Both the pane's HTML and the chunk are parsed into full documents, so the chunk's body nodes
    // can be moved into the existing body.
    val outputDoc = Jsoup.parse(messageText.text)
    val chunkToAppendDoc = Jsoup.parse(chunk.text)

    // Wrapper paragraphs are created by the output document.
    val newElements = chunkToAppendDoc.extractOrCreateRootElement { outputDoc.createElement("p") }
    outputDoc.body().appendChildren(newElements)
    addParagraphStyleToHead(outputDoc)
    messageText.apply {
      // The kit is reset and a new default document is created before the text is set, so the HTML
      // goes into a document from the fresh kit.
      resetEditorKit(createTimelineCss())
      document = editorKit.createDefaultDocument()
      text = outputDoc.outerHtml()
    }
    chunks = chunks + chunk
  }

  // Groups consecutive inline nodes into wrapper elements and drops blank results.
  private fun Document.extractOrCreateRootElement(wrapperElementProducer: () -> Element): List<Element> {
    // The fold carries the result list and an open wrapper. A non-wrappable element closes and
    // adds any open wrapper, then adds itself. Text nodes and wrappable tags open a wrapper or
    // extend the open one. For example, the nodes text, b, p, text give p(text, b), then p, then
    // p(text).
    return body()
      .childNodes()
      .fold(mutableListOf<Element>() to null as Element?) { (resultList, nodeToWrap), node ->
        when {
          (node is Element && !node.needsWrapping()) -> {
            if (nodeToWrap != null) {
              resultList.add(nodeToWrap)
            }
            // Add the node directly to the list if no wrapping is needed
            resultList.add(node)
            resultList to null
          }

          nodeToWrap == null -> {
            resultList to wrapperElementProducer().appendChild(node)
          }

          else -> {
            resultList to nodeToWrap.appendChild(node)
          }
        }
      }
      .let { (nodes, remainder) ->
        if (remainder != null) nodes.apply { add(remainder) } else nodes
      }.let {
        // Whitespace-only wrappers and empty non-wrappable elements are dropped here.
        it.filterNot {
          it.text().isBlank()
        }
      }
  }

  /**
   * Tag names are lowercased with Locale.ROOT, so the match does not depend on the default locale.
   */
  private fun Element.needsWrapping(): Boolean = tagName().lowercase(Locale.ROOT) in wrappableTags

  companion object {
    /**
     * Elements with these tags are gathered into wrappers. Any other element, such as p or ul,
     * stays a root of its own.
     */
    private val wrappableTags =
      listOf(
        "span",
        "div",
        "code",
        "a",
        "br",
        "b",
        "strong",
        "i",
        "em",
        "abbr",
        "del",
        "cite",
        "ins",
        "small",
        "label",
        "sub",
        "sup",
        "u",
        "wbr",
      )
  }
}
