/*
 * Centres a container's single child inside the container's insets. preferredLayoutSize reports
 * the child's preferred size plus the insets. layoutContainer limits the child's preferred size to
 * the free space, then to the child's own minimum and maximum, and centres the result. Both
 * methods throw IllegalStateException unless there is exactly one child.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.util.getHorizontal
import com.android.studio.ml.util.getVertical
import com.intellij.util.ui.AbstractLayoutManager
import java.awt.Container
import java.awt.Dimension

class CenterContentLayout : AbstractLayoutManager() {

    override fun preferredLayoutSize(parent: Container): Dimension {
        synchronized(parent.treeLock) {
            check(parent.componentCount == 1) { "Must contain one and only one children" }
            val contentPanel = parent.components.first()
            val insets = parent.insets
            val preferredSize = contentPanel.preferredSize
            return Dimension(
                insets.getHorizontal() + preferredSize.width,
                insets.getVertical() + preferredSize.height
            )
        }
    }

    override fun layoutContainer(parent: Container) {
        check(parent.componentCount == 1) { "Must contain one and only one children" }
        synchronized(parent.treeLock) {
            val contentPanel = parent.components.first()
            val insets = parent.insets
            val availableWidth = parent.width - insets.getHorizontal()
            val availableHeight = parent.height - insets.getVertical()
            val minimumSize = contentPanel.minimumSize
            val maximumSize = contentPanel.maximumSize
            val preferredSize = contentPanel.preferredSize
            // The minimum size is applied last, so it wins over the free space. For example, with
            // 200 free, a preferred width of 300 and a minimum of 250, the width is 250 and x is
            // left + 100 - 125, which is 25 pixels left of the inset edge.
            val targetWidth = preferredSize.width.coerceAtMost(availableWidth)
                .coerceIn(minimumSize.width, maximumSize.width)
            val targetHeight = preferredSize.height.coerceAtMost(availableHeight)
                .coerceIn(minimumSize.height, maximumSize.height)
            contentPanel.setBounds(
                insets.left + availableWidth / 2 - targetWidth / 2,
                insets.top + availableHeight / 2 - targetHeight / 2,
                targetWidth,
                targetHeight,
            )
        }
    }
}
