/*
 * Lays out a chat message in two columns: a profile picture on the left and, on the right, a
 * vertical stack of main chunks, attachments, prompt citations, citations, a verified response and
 * feedback buttons. Each child is registered with a Role constraint and looked up by role. The
 * size queries first give each right-column panel the column width and then ask for its height, so
 * wrapped content is measured at that width. layoutContainer then places the stack top to bottom
 * with a running y, and does no work until invalidateLayout sets the dirty flag again.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.util.getHorizontal
import com.android.studio.ml.util.getVertical
import com.android.studio.ml.util.ifIsVisible
import com.android.studio.ml.util.minimumHeight
import com.android.studio.ml.util.minimumWidth
import com.android.studio.ml.util.preferredHeight
import com.android.studio.ml.util.preferredWidth
import com.intellij.codeInsight.codeVision.ui.popup.layouter.bottom
import com.intellij.codeInsight.codeVision.ui.popup.layouter.right
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.util.preferredWidth
import com.intellij.util.ui.JBFont
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager2
import java.awt.Rectangle
import javax.swing.JPanel
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Gaps are in unscaled pixels and go through JBUIScale.scale at each use: hGap separates the
 * picture from the second column, vGap comes before each stacked item after the main chunks, and
 * feedbackGap comes before the feedback buttons.
 */
class MessageLayout(
  private val hGap: Int = 16,
  private val vGap: Int = 12,
  private val feedbackGap: Int = 12,
) : LayoutManager2 {

  /**
   * Every child must carry one of these as its constraint. With the string form of
   * addLayoutComponent the name must match an entry exactly, or Role.valueOf throws
   * IllegalArgumentException.
   */
  enum class Role {
    ProfilePicture,
    MainChunks,
    Attachments,
    Citations,
    PromptCitations,
    VerifiedResponse,
    FeedbackButtons,
  }

  /**
   * Starts true so the first layoutContainer call positions everything.
   */
  private var isDirty = true
  private val componentRoles: MutableMap<Component, Role> = mutableMapOf()
  /**
   * Holds one component per role, so adding a second component with the same role replaces the
   * first here, while componentRoles keeps entries for both.
   */
  private val componentsByRole: MutableMap<Role, Component> = mutableMapOf()

  override fun addLayoutComponent(name: String, comp: Component) =
    addLayoutComponent(comp, Role.valueOf(name))

  /**
   * Any constraint that is not a Role is rejected with IllegalArgumentException, so children
   * cannot be added without a role.
   */
  override fun addLayoutComponent(comp: Component, constraints: Any) {
    synchronized(comp.treeLock) {
      if (constraints is Role) {
        componentRoles[comp] = constraints
        componentsByRole[constraints] = comp
      } else {
        throw IllegalArgumentException("All components added to this layout must have a role")
      }
    }
  }

  override fun removeLayoutComponent(comp: Component) {
    synchronized(comp.treeLock) {
      // Throws if the component was never added with a role.
      val role = componentRoles.remove(comp) ?: throw IllegalArgumentException("Component role not found")
      val current = componentsByRole[role] ?: throw IllegalArgumentException("Component not found")
      // The role slot is cleared only if it still points at this component, so removing an older
      // component whose role was taken over by a newer one leaves the newer one in place.
      if (current === comp) componentsByRole.remove(role)
    }
  }

  /**
   * The width returned is the parent's current inner width, not a width derived from the content.
   * The height is the larger of the picture's preferred height and the second column's offset plus
   * its stacked heights, plus the vertical insets.
   */
  override fun preferredLayoutSize(parent: Container): Dimension {
    synchronized(parent.treeLock) {
      // Get components by role
      val profilePicture = componentsByRole[Role.ProfilePicture] ?: error("Profile picture missing")
      val mainChunks = componentsByRole[Role.MainChunks] as? JPanel ?: error("Main chunks container missing")
      // Only attachments may be absent. A missing required role makes error() throw
      // IllegalStateException.
      val attachments = componentsByRole[Role.Attachments] as? JPanel
      val citations = componentsByRole[Role.Citations] as? JPanel ?: error("Citations container missing")
      val promptCitations = componentsByRole[Role.PromptCitations] as? JPanel ?: error("Prompt citations container missing")
      val verifiedChunks = componentsByRole[Role.VerifiedResponse] as? JPanel ?: error("Verified response container missing")
      val feedbackButtons = componentsByRole[Role.FeedbackButtons] as? JPanel ?: error("Feedback buttons missing")

      val availableWidth = parent.width - parent.insets.getHorizontal()
      // Example with scale 1, a 400 px inner width, hGap 16 and a 32 px picture: 400 - (16 + 32) =
      // 352 px for the second column.
      val secondColumnWidth = availableWidth - profilePicture.ifIsVisible { JBUIScale.scale(hGap) + it.preferredWidth() }

      // Preferred size computed as profile picture on left and everything else, stacked vertically, on right
      mainChunks.size = Dimension(secondColumnWidth, 0)
      // Setting the width before asking for heights lets panels whose preferred height depends on
      // their width report the height for this column. The height of 0 is only a placeholder.
      attachments?.size = Dimension(secondColumnWidth, 0)
      verifiedChunks.size = Dimension(secondColumnWidth, 0)
      citations.size = Dimension(secondColumnWidth, 0)
      promptCitations.size = Dimension(secondColumnWidth, 0)

      // Calculate total height based on component states
      val scaledVGap = JBUIScale.scale(vGap)
      val mainChunksHeight = mainChunks.preferredHeight()
      val attachmentsHeight = attachments.ifIsVisible { it.preferredHeight() + scaledVGap }
      val citationsHeight = citations.ifIsVisible { it.preferredHeight() + scaledVGap }
      val promptCitationsHeight = promptCitations.ifIsVisible { it.preferredHeight() + scaledVGap }
      // The verified response and the feedback buttons count only when visible and non-empty. Each
      // counted item below the main chunks adds its own gap above it.
      val verifiedResponseHeight = if (verifiedChunks.isVisible && verifiedChunks.componentCount > 0) verifiedChunks.preferredHeight() + scaledVGap else 0
      val feedbackButtonsHeight = if (feedbackButtons.isVisible && feedbackButtons.componentCount > 0) feedbackButtons.preferredHeight() + JBUIScale.scale(feedbackGap) else 0
      // Half the label font size, rounded, plus one scaled pixel. For example, a 13 pt font gives
      // 6.5, which rounds to 7, for an offset of 7 + 1 = 8.
      val labelFontHeightOffset = (JBFont.label().size2D / 2).roundToInt() + JBUIScale.scale(1)
      // The column starts at the picture's vertical center minus the font offset, using the
      // picture's current bounds from the last layout. A picture at y 0 with height 32 gives 16 -
      // 8 = 8.
      val secondColumnY = profilePicture.y + profilePicture.height / 2 - labelFontHeightOffset
      val maxComponentHeight = maxOf(profilePicture.preferredHeight(), secondColumnY + mainChunksHeight + attachmentsHeight + citationsHeight + promptCitationsHeight + verifiedResponseHeight + feedbackButtonsHeight)

      return Dimension(availableWidth, maxComponentHeight + parent.insets.getVertical())
    }
  }

  /**
   * Unlike the preferred size, the width here is built from the content: the picture's minimum
   * width, the gap, and the widest minimum among the second-column items, plus the horizontal
   * insets.
   */
  override fun minimumLayoutSize(parent: Container): Dimension {
    synchronized(parent.treeLock) {
      // Get components by role
      val profilePicture = componentsByRole[Role.ProfilePicture] ?: error("Profile picture missing")
      val mainChunks = componentsByRole[Role.MainChunks] as? JPanel ?: error("Main chunks container missing")
      val attachments = componentsByRole[Role.Attachments] as? JPanel
      val citations = componentsByRole[Role.Citations] as? JPanel ?: error("Citations container missing")
      val promptCitations = componentsByRole[Role.PromptCitations] as? JPanel ?: error("Prompt citations container missing")
      val verifiedChunks = componentsByRole[Role.VerifiedResponse] as? JPanel ?: error("Verified response container missing")
      val feedbackButtons = componentsByRole[Role.FeedbackButtons] as? JPanel ?: error("Feedback buttons missing")

      val showFeedbackButtons = feedbackButtons.isVisible && feedbackButtons.componentCount > 0
      val feedbackButtonsMinimumWidth = if (showFeedbackButtons) feedbackButtons.minimumWidth() else 0
      val availableWidth = parent.width - parent.insets.getHorizontal()
      // calculateChunksWidth returns this available width capped by the panel's maximum width, so
      // the main chunks and the verified response contribute about the space left beside the
      // picture rather than a content-based minimum.
      val mainChunksMaxWidth = availableWidth - profilePicture.ifIsVisible { JBUIScale.scale(hGap) + it.minimumWidth() }

      // Minimum width of the second column is the largest minimum width of its components, including the feedback buttons
      val mainChunksMinimumWidth = mainChunks.calculateChunksWidth(mainChunksMaxWidth)
        .coerceAtLeast(citations.ifIsVisible { it.minimumWidth() })
        .coerceAtLeast(promptCitations.ifIsVisible { it.minimumWidth() })
        .coerceAtLeast(verifiedChunks.calculateChunksWidth(mainChunksMaxWidth))
        .coerceAtLeast(feedbackButtonsMinimumWidth)

      val profilePictureMinimumWidth = profilePicture.minimumWidth() + JBUIScale.scale(hGap) + mainChunksMinimumWidth
      val totalMinimumWidth = profilePictureMinimumWidth + parent.insets.getHorizontal()

      // Minimum size computed as profile picture on left and everything else, stacked vertically, on right
      mainChunks.size = Dimension(mainChunksMinimumWidth, 0)
      // The panels take the minimum column width before their minimum heights are read, mirroring
      // the preferred-size pass.
      attachments?.size = Dimension(mainChunksMinimumWidth, 0)
      verifiedChunks.size = Dimension(mainChunksMinimumWidth, 0)
      citations.size = Dimension(mainChunksMinimumWidth, 0)
      promptCitations.size = Dimension(mainChunksMinimumWidth, 0)

      // Calculate total height based on component states
      val scaledVGap = JBUIScale.scale(vGap)
      // Heights follow the same visibility and non-empty rules as the preferred size, but use
      // minimum heights.
      val mainChunksHeight = mainChunks.minimumHeight()
      val attachmentsHeight = attachments.ifIsVisible { it.minimumHeight() + scaledVGap }
      val citationsHeight = citations.ifIsVisible { it.minimumHeight() + scaledVGap }
      val promptCitationsHeight = promptCitations.ifIsVisible { it.minimumHeight() + scaledVGap }
      val verifiedResponseHeight = if (verifiedChunks.isVisible && verifiedChunks.componentCount > 0) verifiedChunks.minimumHeight() + scaledVGap else 0
      val feedbackButtonsHeight = if (feedbackButtons.isVisible && feedbackButtons.componentCount > 0) feedbackButtons.minimumHeight() + JBUIScale.scale(feedbackGap) else 0
      val labelFontHeightOffset = (JBFont.label().size2D / 2).roundToInt() + JBUIScale.scale(1)
      val secondColumnY = profilePicture.y + profilePicture.height / 2 - labelFontHeightOffset
      val maxComponentHeight = maxOf(profilePicture.minimumHeight(), secondColumnY + mainChunksHeight + attachmentsHeight + citationsHeight + promptCitationsHeight + verifiedResponseHeight + feedbackButtonsHeight)
      val totalMinimumHeight = maxComponentHeight + parent.insets.getVertical()

      return Dimension(totalMinimumWidth, totalMinimumHeight)
    }
  }

  /**
   * No upper bound, so the parent may stretch this container freely.
   */
  override fun maximumLayoutSize(target: Container?) = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

  override fun layoutContainer(parent: Container) {
    // Without an invalidateLayout call since the last full pass, existing bounds are kept as they
    // are.
    if (!isDirty) return
    synchronized(parent.treeLock) {
      // A zero-width parent returns before isDirty is cleared, so the next call tries again.
      if (parent.width <= 0) return

      // Position components based on visibility and available space
      val bounds = Rectangle(parent.insets.left,
                             parent.insets.top,
                             parent.width - parent.insets.getHorizontal(),
                             parent.height - parent.insets.getVertical())

      // First column is profile picture
      val profilePicture = componentsByRole[Role.ProfilePicture] ?: error("Profile picture missing")
      // The picture gets square bounds, using its preferred width for both sides, at the top-left
      // inner corner.
      profilePicture.setBounds(bounds.x, bounds.y, profilePicture.preferredWidth(), profilePicture.preferredWidth())

      // Second column is everything else stacked vertically
      val mainChunks = componentsByRole[Role.MainChunks] as? JPanel ?: error("Main chunks container missing")
      val attachments = componentsByRole[Role.Attachments] as? JPanel

      val secondColumnStartX = profilePicture.bounds.right + JBUIScale.scale(hGap)
      // Uses the picture width just set above, so the column width follows the square size.
      val secondColumnAvailableWidth = bounds.width - profilePicture.width - JBUIScale.scale(hGap)
      // This is 0 when the main chunks are hidden. Otherwise it is the available width, capped by
      // any maximum width set on the panel.
      val secondColumnWidth = mainChunks.calculateChunksWidth(secondColumnAvailableWidth)

      // The width is applied before preferredHeight is read on the next call, so wrapped text is
      // measured at the final width.
      mainChunks.size = Dimension(secondColumnWidth, mainChunks.height)

      val labelFontHeightOffset = (JBFont.label().size2D / 2).roundToInt() + JBUIScale.scale(1)
      val secondColumnStartY = profilePicture.y + profilePicture.height / 2 - labelFontHeightOffset
      val mainChunksY = secondColumnStartY

      mainChunks.setBounds(secondColumnStartX, mainChunksY, secondColumnWidth, mainChunks.ifIsVisible { it.preferredHeight() })
      var currentY = mainChunks.bounds.bottom

      // Position additional components only if they are visible
      val scaledVGap = JBUIScale.scale(vGap)
      // Attachments sit one gap below the main chunks.
      attachments?.setBounds(secondColumnStartX, currentY + scaledVGap, secondColumnWidth, attachments.ifIsVisible { it.preferredHeight() })
      // The running y moves only when attachments are visible, so hidden ones do not push later
      // items down.
      if (attachments?.isVisible == true) currentY = attachments.bounds.bottom

      val promptCitations = componentsByRole[Role.PromptCitations] as? JPanel ?: error("Prompt citations container missing")
      val citations = componentsByRole[Role.Citations] as? JPanel ?: error("Citations container missing")
      // Both citation panels share one width so they line up. Prompt citations are placed above
      // citations.
      val commonCitationsPanelWidth = calculateCommonCitationsPanelWidth(citations, promptCitations, secondColumnAvailableWidth)

      if (promptCitations.isVisible) {
        promptCitations.size = Dimension(commonCitationsPanelWidth, promptCitations.height)
        promptCitations.setBounds(secondColumnStartX, currentY + scaledVGap, commonCitationsPanelWidth, promptCitations.preferredHeight())
        currentY = promptCitations.bounds.bottom
      }

      if (citations.isVisible) {
        citations.size = Dimension(commonCitationsPanelWidth, citations.height)
        citations.setBounds(secondColumnStartX, currentY + scaledVGap, commonCitationsPanelWidth, citations.preferredHeight())
        currentY = citations.bounds.bottom
      }

      val verifiedChunks = componentsByRole[Role.VerifiedResponse] as? JPanel ?: error("Verified response container missing")

      if (verifiedChunks.isVisible && verifiedChunks.componentCount > 0) {
        // The verified response has its own width, which is capped by its maximum size rather than
        // the citations width.
        val verifiedChunksWidth = verifiedChunks.calculateChunksWidth(secondColumnAvailableWidth)
        verifiedChunks.size = Dimension(verifiedChunksWidth, verifiedChunks.height)
        verifiedChunks.setBounds(secondColumnStartX, currentY + scaledVGap, verifiedChunksWidth, verifiedChunks.preferredHeight())
        currentY = verifiedChunks.bounds.bottom
      }

      val feedbackButtons = componentsByRole[Role.FeedbackButtons] as? JPanel ?: error("Feedback buttons missing")
      // The feedback buttons keep their preferred width instead of the column width and sit
      // feedbackGap below the last placed item.
      if (feedbackButtons.isVisible && feedbackButtons.componentCount > 0) feedbackButtons.setBounds(secondColumnStartX, currentY + JBUIScale.scale(feedbackGap), feedbackButtons.preferredWidth(), feedbackButtons.preferredHeight())

      // clear dirty layout flag
      isDirty = false
    }
  }

  /**
   * Example with 300 px available: prompt citations preferring 250 and citations preferring 400
   * give max(250, 300) = 300. When neither panel is visible, the else branch still returns a
   * width, but layoutContainer places neither panel.
   */
  private fun calculateCommonCitationsPanelWidth(
    citations: JPanel,
    promptCitations: JPanel,
    secondColumnAvailableWidth: Int,
  ) = if (promptCitations.isVisible && citations.isVisible) {
    // When both are visible, use the larger preferred width, each capped by available width
    max(
      promptCitations.preferredWidth.coerceAtMost(secondColumnAvailableWidth),
      citations.preferredWidth.coerceAtMost(secondColumnAvailableWidth)
    )
  } else if (citations.isVisible) {
    // Give full width for citations
    citations.preferredWidth.coerceAtMost(secondColumnAvailableWidth)
  } else {
    // Give full width for prompt citations
    promptCitations.preferredWidth.coerceAtMost(secondColumnAvailableWidth)
  }

  /**
   * Example: with 500 px available and a maximum width of 420 set, the result is 420; with no
   * maximum set, it is 500; when the panel is hidden, it is 0.
   */
  private fun Container.calculateChunksWidth(availableWidth: Int): Int {
    if (!isVisible) return 0
    val chunksMaxWidth = if (isMaximumSizeSet) maximumSize.width else Int.MAX_VALUE
    return availableWidth.coerceAtMost(chunksMaxWidth)
  }

  /**
   * Both alignments are 0, meaning left and top.
   */
  override fun getLayoutAlignmentX(target: Container?) = 0.0f
  override fun getLayoutAlignmentY(target: Container?) = 0.0f

  /**
   * This is the only place that sets isDirty back to true after a completed layout.
   */
  override fun invalidateLayout(target: Container?) {
    // Flag as dirty to force a re-layout; this will be resolved by next call to `layoutContainer`
    isDirty = true
  }
}
