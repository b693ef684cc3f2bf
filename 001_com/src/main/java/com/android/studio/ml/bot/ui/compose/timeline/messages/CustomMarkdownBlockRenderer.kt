package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.jewel.markdown.MarkdownBlock.CodeBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/**
 * A custom markdown renderer, which matches codeblocks of markdown to codeblock chunks, by
 * iterating over the markdown’s codeblocks’. This assumes that markdown’s codeblocks are rendered
 * in the same iteration and number in rendered markdown and that their number is the same.
 */
class CustomMarkdownBlockRenderer(
  styling: MarkdownStyling,
  private val message: ComposeMessage,
  private val chunks: List<ComposeChunk>,
  private val codeActionToolBar: (@Composable (chunk: ComposeChunk.Code, chunkIndex: Int) -> Unit),
) : DefaultMarkdownBlockRenderer(styling) {

  private var codeBlockCounterMap = mutableMapOf<CodeBlock.FencedCodeBlock, Int>()

  @Composable
  override fun render(block: CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced) {
    // First-seen order numbers each block, so the first new block gets 0 and the next gets 1. A
    // re-rendered block keeps its number.
    val index = codeBlockCounterMap.getOrPut(block) { codeBlockCounterMap.size }
    val codeBlock = chunks.filterIsInstance<ComposeChunk.Code>().getOrNull(index)
    // More fenced blocks than code chunks falls back to the plain block.
    if (codeBlock == null) {
      Logger.getInstance(CustomMarkdownBlockRenderer::class.java)
        .warn("Different number of codeblocks in markdown and chunks list")
      super.render(block, styling)
      return
    }
    // Renders the chunk's block, not the one passed in.
    super.render(codeBlock.markdownBlock, styling)
    // Toolbar appears only once the chunk is finished.
    if (codeBlock.isFinished) {
      codeActionToolBar(codeBlock, index)
    }
  }
}
