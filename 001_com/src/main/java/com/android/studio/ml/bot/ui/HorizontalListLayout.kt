/*
 * Lays out the visible children that have a positive preferred width in rows, left to right, and
 * starts a new row when the next child would pass the right edge. Each row is as tall as its
 * tallest child. layoutContainer first gets the row heights from calculateMaxHeightPerLine, then
 * places each child at its preferred width and its row's height. preferredLayoutSize runs the same
 * wrapping against the parent's current width. An isDirty flag lets layoutContainer skip its work
 * until a child is added or removed, or the layout is invalidated.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.util.getHorizontal
import com.android.studio.ml.util.getVertical
import com.android.studio.ml.util.whenSizeChanges
import com.intellij.codeInsight.codeVision.ui.popup.layouter.left
import com.intellij.codeInsight.codeVision.ui.popup.layouter.right
import com.intellij.codeInsight.codeVision.ui.popup.layouter.top
import com.intellij.util.ui.AbstractLayoutManager
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Rectangle

class HorizontalListLayout(
    private val horizontalGap: Int,
    private val target: Container,
    private val includeLeftAndRightSpacing: Boolean = true,
    private val verticalGap: Int = 10,
) : AbstractLayoutManager() {

    private var parentSize : Dimension = target.size
    /**
     * While this is false, layoutContainer returns at once. It is set by addition, removal and
     * invalidateLayout, and cleared only after a complete pass.
     */
    private var isDirty = true

    init {
        target.whenSizeChanges { parentSize = it.size }
    }

    /**
     * Sends name-based additions to the constraints overload so that both ways of adding mark the
     * layout dirty.
     */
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
     * Gives a single row with no wrapping: the sum of the minimum widths of the counted children
     * plus the gaps between them, and the largest minimum height. For example, minimum widths 40
     * and 60 with a scaled gap of 8 give 108, or 116 with side spacing, plus the insets.
     */
    override fun minimumLayoutSize(parent: Container): Dimension = synchronized(parent.treeLock) {
        var leftRightMargin = 0
        var maxHeight = 0
        val components = parent.components
        for ((index, comp) in components.withIndex()) {
            if (comp.isVisible && comp.preferredSize.width > 0) {
                maxHeight = maxHeight.coerceAtLeast(comp.minimumSize.height)
                leftRightMargin += comp.minimumSize.width
                leftRightMargin += computeGapWidth(components, index)
            }
        }
        if (includeLeftAndRightSpacing) {
            leftRightMargin += JBUI.scale(horizontalGap)
        }
        val insets = parent.insets
        Dimension(
            leftRightMargin + insets.getHorizontal(),
            maxHeight + insets.getVertical(),
        )
    }

    /**
     * Wraps against parent.width, and each line's width includes the gap after its last counted
     * child. For example, width 100, three children 40 wide and a gap of 10 give line one as
     * 40+10+40+10 = 100; the third child would reach 140, so it starts line two. The result is 100
     * wide and h1 + verticalGap + h2 tall, plus the insets.
     */
    override fun preferredLayoutSize(parent: Container): Dimension = synchronized(parent.treeLock) {
        val components = parent.components
        if (components != null) {
            var maxHeight = 0
            var lineHeight = 0
            var widthOfCurrentLine = 0
            var maxWidth = 0
            for ((index, comp) in components.withIndex()) {
                val currentWidth = comp.preferredSize.width
                val currentHeight = comp.preferredSize.height
                if (comp.isVisible && currentWidth > 0) {
                    if (widthOfCurrentLine + currentWidth > parent.width) {
                        // Reset variables
                        maxWidth = maxWidth.coerceAtLeast(widthOfCurrentLine)
                        widthOfCurrentLine = 0
                        // verticalGap is added without JBUI scaling, unlike the horizontal gap.
                        maxHeight += lineHeight + verticalGap
                        lineHeight = 0
                    }
                    widthOfCurrentLine += currentWidth
                    widthOfCurrentLine += computeGapWidth(components, index)
                    lineHeight = lineHeight.coerceAtLeast(currentHeight)
                }
            }
            maxWidth = maxWidth.coerceAtLeast(widthOfCurrentLine)
            maxHeight += lineHeight
            val insets = parent.insets
            Dimension(
                maxWidth + insets.getHorizontal(),
                maxHeight + insets.getVertical(),
            )
        } else {
            Dimension()
        }
    }

    /**
     * Gives the gap to place after the child at index. It is the scaled horizontalGap only when
     * some later child is visible, and 0 for the last child or when every later child is hidden. A
     * later visible child with zero width still counts.
     */
    private fun computeGapWidth(components: Array<Component>, index: Int): Int {
        return if (index == components.lastIndex) {
            0
        } else if (components.drop(index + 1).any { it.isVisible }) {
            JBUI.scale(horizontalGap)
        } else {
            0
        }
    }

    /**
     * Uses the same wrapping rule as preferredLayoutSize, but against target.width, and returns
     * one height per row: the tallest preferred height in that row. With no counted children, it
     * returns a single 0.
     */
    private fun calculateMaxHeightPerLine(
        components: Array<Component>,
    ): List<Int> {
        val lineHeights = mutableListOf<Int>()
        var currentLineWidth = 0
        var maxHeightOnCurrentLine = 0
        for ((index, component) in components.withIndex()) {
            if (component.isVisible && component.preferredSize.width > 0) {
                val preferredWidth = component.preferredSize.width
                val preferredHeight = component.preferredSize.height

                if (currentLineWidth + preferredWidth > this.target.width) {
                    // A row's height is stored when the next child wraps. The last row is added
                    // after the loop.
                    lineHeights += maxHeightOnCurrentLine
                    currentLineWidth = 0
                    maxHeightOnCurrentLine = 0
                }

                currentLineWidth += preferredWidth
                currentLineWidth += computeGapWidth(components, index)
                maxHeightOnCurrentLine = maxHeightOnCurrentLine.coerceAtLeast(preferredHeight)
            }
        }
        lineHeights += maxHeightOnCurrentLine
        return lineHeights
    }

    override fun layoutContainer(parent: Container) {
        if (!isDirty) {
            return
        }
        synchronized(parent.treeLock) {
            // Returning here leaves isDirty set, so the next call tries again once the parent has
            // a size.
            if (parent.width <= 0 || parent.height <= 0) return

            val insets = parent.insets
            val availableBounds = Rectangle(
                insets.left,
                insets.top,
                parent.width - insets.getHorizontal(),
                parent.height - insets.getVertical(),
            )

            val gap = JBUI.scale(horizontalGap)
            var currentItemLeftX = availableBounds.left
            var currentItemY = availableBounds.top

            if (this@HorizontalListLayout.includeLeftAndRightSpacing) {
                // Every row begins half a scaled gap in from the left inset.
                currentItemLeftX += gap / 2
            }
            val components = parent.components
            var currentHeightIndex = 0
            val maxHeightPerLine = calculateMaxHeightPerLine(components)
            for ((index, component) in components.withIndex()) {
                if (component.isVisible && component.preferredSize.width > 0) {
                    // Uses the row counter of this loop as the index into the precomputed heights.
                    // When the counter passes the end of the list, it falls back to the child's
                    // own preferred height.
                    var height = maxHeightPerLine.getOrNull(currentHeightIndex) ?: component.preferredSize.height
                    component.size = Dimension(component.width, height)
                    if (currentItemLeftX + component.preferredSize.width > availableBounds.right) {
                        // Layout next row
                        currentItemLeftX = availableBounds.left
                        if (this@HorizontalListLayout.includeLeftAndRightSpacing) {
                            currentItemLeftX += gap / 2
                        }
                        // Moves down by the height of the row just finished, because height was
                        // read before the counter is incremented. For example, row heights [30,
                        // 20] and verticalGap 10 put the second row at top + 40.
                        currentItemY += height + verticalGap
                        currentHeightIndex++
                        height = maxHeightPerLine.getOrNull(currentHeightIndex) ?: component.preferredSize.height
                    }

                    component.setBounds(
                        currentItemLeftX,
                        currentItemY,
                        component.preferredSize.width,
                        height,
                    )
                    // component.width is now the preferred width set just above, so x moves by
                    // that width plus the gap from computeGapWidth.
                    currentItemLeftX += component.width
                    currentItemLeftX += computeGapWidth(components, index)
                }
            }
            isDirty = false
        }
    }

    /**
     * Also called by addLayoutComponent.
     */
    override fun invalidateLayout(target: Container) {
        isDirty = true
    }
}
