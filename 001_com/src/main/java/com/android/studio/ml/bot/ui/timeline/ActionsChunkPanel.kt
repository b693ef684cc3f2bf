/*
 * Panel for an actions chunk. Each display passes the chunk's actions to the base panel's
 * setActions and then relays the panel out. It never paints a background.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.Disposable
import com.intellij.util.concurrency.annotations.RequiresEdt

/** Renders a [MessageChunk.ActionsMessageChunk]. */
internal class ActionsChunkPanel(disposable: Disposable) :
  ChunkPanel<MessageChunk.ActionsMessageChunk>(disposable) {
  @RequiresEdt
  override fun displayChunk() {
    setActions(chunk.actions)
    revalidateAndRepaint(this)
  }

  override fun isOpaque() = false
}
