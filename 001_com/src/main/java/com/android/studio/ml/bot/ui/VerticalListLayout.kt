/*
 * Stacks a container's children top to bottom in child order. Every child gets the full inner
 * width and its preferred height. Children that are hidden or have a preferred height of 0 take no
 * space and get no gap. Between placed children there is one scaled verticalGap, and optionally
 * one more gap is split over the top and bottom. The size queries and the layout pass use the same
 * gap rule through computeGapHeight. An isDirty flag skips layout passes when nothing has been
 * added, removed or invalidated.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.util.getHorizontal
import com.android.studio.ml.util.getVertical
import com.android.studio.ml.util.whenSizeChanges
import com.intellij.codeInsight.codeVision.ui.popup.layouter.left
import com.intellij.codeInsight.codeVision.ui.popup.layouter.top
import com.intellij.util.ui.AbstractLayoutManager
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Rectangle
import kotlin.math.max

/**
 * A simple layout that arranges components vertically in the order they were added, respecting component's preferred sizes. The
 * exception to preferred size respect is the component's width. They are always stretched to fill the horizontal space.
 */
internal class VerticalListLayout(private val verticalGap: Int,
                                  private val target: Container,
                                  private val includeTopAndBottomSpacing: Boolean = true) : AbstractLayoutManager() {

  private var parentSize = target.size
  /**
   * Starts true so the first layout pass runs. Adding, removing or invalidating sets it again, and
   * a completed pass with a positive parent width clears it.
   */
  private var isDirty = true

  init {
    target.whenSizeChanges {
      parentSize = it.size
    }
  }

  override fun addLayoutComponent(name: String?, comp: Component) {
    addLayoutComponent(comp, null)
  }

  override fun addLayoutComponent(comp: Component, constraints: Any?) {
    isDirty = true
    invalidateLayout(target)
  }

  override fun removeLayoutComponent(comp: Component) {
    isDirty = true
  }

  /**
   * A child counts here only if it is visible and its preferred height, not its minimum height, is
   * positive. Its minimum size is what gets summed.
   */
  override fun minimumLayoutSize(parent: Container): Dimension {
    synchronized(parent.treeLock) {

      var widestMinimumWidth = 0
      var minimumHeight = 0

      val components = parent.components
      components.forEachIndexed { index, comp ->
        if (comp.isVisible && comp.preferredSize.height > 0) {
          widestMinimumWidth = max(comp.minimumSize.width, widestMinimumWidth)
          minimumHeight += comp.minimumSize.height
          minimumHeight += computeGapHeight(components, index)
        }
      }

      // One whole gap is reserved for the outer spacing. layoutContainer puts half of it above the
      // first child.
      if (includeTopAndBottomSpacing) {
        minimumHeight += JBUI.scale(verticalGap)
      }

      val insets = parent.insets

      return Dimension(widestMinimumWidth + insets.getHorizontal(), minimumHeight + insets.getVertical())
    }
  }

  /**
   * With verticalGap 8 at scale 1 and children of preferred height 20, 0 and 30, the result is 20
   * + 8 + 30 + 8 = 66 tall, plus insets. The zero-height child adds no gap.
   */
  override fun preferredLayoutSize(parent: Container): Dimension {
    synchronized(parent.treeLock) {
      var preferredWidth = 0
      var preferredHeight = 0

      val components = parent.components ?: return Dimension()

      components.forEachIndexed { index, comp ->
        val itemPreferredHeight = comp.preferredSize.height
        if (comp.isVisible && itemPreferredHeight > 0) {
          preferredWidth = max(comp.preferredSize.width, preferredWidth)
          preferredHeight += itemPreferredHeight
          preferredHeight += computeGapHeight(components, index)
        }
      }

      if (includeTopAndBottomSpacing) {
        preferredHeight += JBUI.scale(verticalGap)
      }

      val insets = parent.insets
      return Dimension(preferredWidth + insets.getHorizontal(), preferredHeight + insets.getVertical())
    }
  }

  /**
   * A gap follows a component only if a later component is visible and has a positive preferred
   * height.
   */
  private fun computeGapHeight(components: Array<Component>, index: Int): Int {
    return when {
      // The last child never has a gap after it. The other branches check whether any later child
      // will actually be placed.
      index == components.lastIndex -> 0
      components.drop(index + 1).any { it.isVisible && it.preferredSize.height > 0 } -> JBUI.scale(verticalGap)
      else -> 0
    }
  }

  override fun layoutContainer(parent: Container) {
    // Calls made while the layout is clean return at once, leaving child bounds as they are.
    if (!isDirty) return
    synchronized(parent.treeLock) {
      // If the parent has no width yet, isDirty stays true, so the next call tries the layout
      // again.
      if (parent.width > 0) {
        val insets = parent.insets
        val availableBounds = Rectangle(insets.left, insets.top,
                                        parent.width - insets.getHorizontal(),
                                        parent.height - insets.getVertical())
        val gapHeight = JBUI.scale(verticalGap)
        var componentY = availableBounds.top
        if (includeTopAndBottomSpacing) {
          // In the 66-pixel example, the first child starts at y = 4, the third starts at 4 + 20 +
          // 8 = 32 and ends at 62, which leaves 4 below it.
          componentY += gapHeight / 2
        }
        val components = parent.components
        components.forEachIndexed { index, component ->
          if (component.isVisible && component.preferredSize.height > 0) {
            val componentWidth = availableBounds.width
            // Setting the width first lets a preferred height that depends on width, such as
            // wrapped text, be measured at the final width before setBounds reads it.
            component.setSize(Dimension(componentWidth, component.height))
            component.setBounds(availableBounds.left, componentY, componentWidth, component.preferredSize.height)
            componentY += component.height
            componentY += computeGapHeight(components, index)
          }
        }
        // Cleared only after a pass that had a positive width, so a pass skipped by the guard
        // above does not count.
        isDirty = false
      }
    }
  }

  /**
   * Only marks the layout dirty. The next layoutContainer call then recomputes all child bounds.
   */
  override fun invalidateLayout(target: Container) {
    isDirty = true
  }
}
