/*
 * Panel for a blocked-code chunk. It always shows the same info banner, built once at construction
 * from a fixed bundle message, and the chunk supplies nothing to render.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.Disposable
import com.intellij.util.concurrency.annotations.RequiresEdt

/** Renders a [MessageChunk.BlockedCodeMessageChunk], in the form of an info banner. */
internal class BlockedCodeChunkPanel(disposable: Disposable) :
  ChunkPanel<MessageChunk.BlockedCodeMessageChunk>(disposable) {
  init {
    val bannerPanel =
      BannerPanel.createInfoVariant(
        disposable = disposable,
        text = SmlBundle.message("sml.studiobot.timeline.blocked.code.html"),
      )
    setContent(bannerPanel)
  }

  @RequiresEdt
  override fun displayChunk() {
    // Only a relayout is needed, because the banner text never depends on the chunk.
    revalidateAndRepaint(this)
  }

  override fun isOpaque() = false
}
