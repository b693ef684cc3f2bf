package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.getHorizontal
import com.android.studio.ml.util.getVertical
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.AbstractLayoutManager
import java.awt.Container
import java.awt.Dimension
import kotlin.ranges.coerceAtLeast

/**
 * The layout manager used to layout "chunks" of messages.
 *
 * A message typically consists of a list of message chunks. For example, a code chunk is typically
 * separated from its surrounding text content, so that it can "extend" to the width of the Studio
 * Bot timeline panel.
 *
 * Every message chunk gets placed vertically and takes as much horizontal space as possible.
 */
internal class MessageChunksLayout(
  private val verticalGapSize: Int = StudioBotUi.Metrics.Timeline.Message.chunksGap
) : AbstractLayoutManager() {

  /**
   * Width is the widest visible chunk, and a code chunk counts as the parent's current inner
   * width. Height is the sum of the visible chunks of nonzero height at that width, plus one scaled gap between each
   * pair.
   */
  override fun preferredLayoutSize(parent: Container): Dimension =
    synchronized(parent.treeLock) {
      if (parent.components.isEmpty()) {
        return Dimension()
      }

      var width = 0
      parent.components.forEach { component ->
        if (component.isVisible) {
          // Negative widths are clamped to 0, such as a code chunk whose parent is narrower than
          // its insets.
          width =
            width.coerceAtLeast(
              when (component) {
                // Code chunks are pinned to the full available width of the parent.
                is CodeChunkPanel -> parent.width - parent.insets.getHorizontal()
                else -> component.preferredSize.width
              }.coerceAtLeast(0)
            )
        }
      }

      val gap = JBUIScale.scale(verticalGapSize)
      var height = 0
      parent.components.forEach { component ->
        if (component.isVisible) {
          // The width is set first so that wrapping components report their preferred height for
          // that width.
          component.setSize(Dimension(width, 0))
          val preferredHeight = component.preferredSize.height
          if (preferredHeight != 0) {
            height += preferredHeight.coerceAtLeast(0)
            height += gap
          }
        }
      }

      // Remove the trailing gap after the last chunk.
      height = (height - gap).coerceAtLeast(0)

      return Dimension(
        width + parent.insets.getHorizontal(),
        height + parent.insets.getVertical(),
      )
    }

  /**
   * Every chunk gets the full inner width. Hidden chunks and chunks that prefer zero height are
   * skipped and take no gap.
   */
  override fun layoutContainer(parent: Container) {
    synchronized(parent.treeLock) {
      if (parent.components.isEmpty()) {
        return
      }

      val x = parent.insets.left
      val width = parent.width - parent.insets.getHorizontal()

      var y = parent.insets.top
      parent.components.forEach { component ->
        if (component.isVisible && component.preferredSize.height != 0) {
          val height = component.preferredSize.height
          component.setBounds(x, y, width, height)
          y += height
          y += JBUIScale.scale(verticalGapSize)
        }
      }
    }
  }
}
