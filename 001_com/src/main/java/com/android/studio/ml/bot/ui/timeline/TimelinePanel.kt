/*
 * Shows a chat timeline as a vertical list of message panels above a query area, and swaps in an
 * empty-state panel whenever the list has no children. UI commands arrive on a Flow that runs on
 * Dispatchers.Default, and each one is relaunched on the EDT, where handleCommand sends it to
 * methods that find a MessagePanel by messageId and change it, or that show and hide banners. A
 * container listener on the timeline runs onTimelineMessagesCountChange after every add or remove,
 * so the center component and the bottom banner follow the child count. StartBatchUpdate and
 * EndBatchUpdate set isLoadingHistory around history loading; while it is set, scrolling is
 * suppressed and the bottom banner is kept. Banner state lives in topBanner, bottomBanner and
 * bottomBannerModel, and the bottom banner sits inside queryPanel.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.Message
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.bot.ui.VerticalListLayout
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.AppendChunkToMessage
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.AppendCitationsToMessage
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.AppendMessage
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.AppendVerifiedChunkToMessage
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.ClearMessages
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.ClearQuery
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.DisableStudioBotUiInteractive
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.DisplayGeolockError
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.EnableStudioBotUiInteractive
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.EndBatchUpdate
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.HideBanners
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.RemoveMessage
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.ShowBottomBanner
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.ShowFeedbackOnMessage
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.ShowTopBanner
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.StartBatchUpdate
import com.android.studio.ml.bot.ui.timeline.TimelineUiCommand.ToggleProgressOnMessage
import com.android.studio.ml.util.ImageTransferable
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.onAction
import com.android.studio.ml.util.revalidateAndRepaint
import com.android.studio.ml.util.whenSizeChanges
import com.android.studio.ml.ProductBrandingProvider
import com.android.tools.idea.studiobot.Citation
import com.intellij.codeInsight.codeVision.ui.popup.layouter.bottom
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.ContainerEvent
import java.awt.event.ContainerListener
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.CompoundBorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Displays the timeline for a given chat.
 */
internal class TimelinePanel(private val project: Project,
                             private val disposable: Disposable,
                             private val scope: CoroutineScope,
                             private val settings: StudioBotAppSettings,
                             commands: Flow<TimelineUiCommand>,
                             isBusy: Flow<Boolean>,
                             onUserQuerySubmit: (BotTimelineQuery) -> Unit
) : BorderLayoutPanel() {

  private val logger = Logger.getInstance(TimelinePanel::class.java)

  /**
   * Holds the message panels, one per child, spaced by the VerticalListLayout gap. The count
   * listener counts every child, but lookups by id only see MessagePanel children.
   */
  private val timeline = JPanel().apply {
    border = JBUI.Borders.empty(JBUIScale.scale(8), 0, JBUIScale.scale(16), 0)
    layout = VerticalListLayout(StudioBotUi.Metrics.Timeline.messageGap, this)
  }
  /**
   * Sample queries picked in the empty state are wrapped in a BotTimelineQuery and passed straight
   * to onUserQuerySubmit, not through the query bar callback below.
   */
  private val emptyState = EmptyStatePanel(onUserQuerySubmit = { onUserQuerySubmit(BotTimelineQuery(it)) })
  /**
   * The timeline never scrolls horizontally, so its content has to fit the viewport width. In
   * internal builds, a click on the scroll pane can copy the last question and answer as an image.
   */
  private val scrollPane = JBScrollPane(timeline, JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER).also {
    if (ApplicationManager.getApplication().isInternal) {
      it.onAction { action ->
        if (action.button == MouseEvent.BUTTON1 && action.modifiersEx and InputEvent.CTRL_DOWN_MASK == InputEvent.CTRL_DOWN_MASK) {
          copyLastQaScreenshot()
        }
      }
    }
  }
  /**
   * Sits under the query bar in queryPanel; the block passed in sets the notice text, with links
   * and a small font.
   */
  private val experimentalNoticeLabel = ResponsiveJBLabel {
    setTextWithLinks(ProductBrandingProvider.getInstance().getExperimentalNoticeHtml())
    font = JBFont.small()
  }.apply {
    isCopyable = true
    allowAutoWrapping = true
    setForeground(UIUtil.getLabelInfoForeground())
    border = JBUI.Borders.empty(StudioBotUi.Metrics.Timeline.ExperimentalNotice.insets)
    verticalTextPosition = JLabel.TOP
  }
  /**
   * Blank queries are logged and dropped, so onUserQuerySubmit only gets text with at least one
   * non-whitespace character. For example, "   " is ignored and " hi " is submitted.
   */
  private val queryBar = QueryBar(project, disposable, scope, settings) {
    if (it.query.isNotBlank()) {
      onUserQuerySubmit(it)
    }
    else {
      logger.warn("Ignoring blank query...")
    }
  }

  /**
   * Created once and hidden until a DisplayGeolockError command arrives. Dismissing it only hides
   * it, so a later command can show it again. The message is formatted with the IDE version name.
   */
  private val errorPanel = BannerPanel.createErrorVariant(disposable, SmlBundle.message("sml.studiobot.onboarding.step1.auth.geoLocked.label.html",
                                                                                       ApplicationInfo.getInstance().versionName),
                                                          onDismiss = {
                                                            it.isVisible = false
                                                          }).apply {
    isVisible = false
    // Wraps the banner's own border with 12 pixels of empty space on the left and right, and keeps
    // the original border inside.
    border = CompoundBorder(JBUI.Borders.empty(0, 12), border)
  }

  // this is the panel holding the error and the input box
  private val queryPanel = BorderLayoutPanel().apply {
    // The error panel takes the top slot of queryPanel, and the query bar and notice are stacked
    // in a nested panel at its bottom.
    addToTop(this@TimelinePanel.errorPanel)
    addToBottom(BorderLayoutPanel().apply {
      addToTop(this@TimelinePanel.queryBar)
      addToBottom(this@TimelinePanel.experimentalNoticeLabel)
    })
  }

  /**
   * Rebuilt on every call by filtering the timeline's children in display order, so each lookup by
   * id scans the whole list.
   */
  private fun getMessagePanels() = timeline.components.filterIsInstance<MessagePanel>()

  /**
   * Returns the citations from the first panel with this id, or an empty list when no such panel
   * exists.
   */
  fun getCitationsForText(messageId: Long, codeText: String) =
    getMessagePanels().find { it.messageId == messageId }?.getCitationsAndText(codeText) ?: emptyList()

  /**
   * Null while no banner is shown in that position. bottomBannerModel is kept so that its
   * onSoftDismiss callback can run when messages push the banner out.
   */
  private var topBanner: BannerPanel? = null
  private var bottomBanner: BannerPanel? = null
  private var bottomBannerModel: TimelineBanner? = null

  /**
   * True between StartBatchUpdate and EndBatchUpdate.
   */
  private var isLoadingHistory = false


  /**
   * Picks the center component from the child count: any child shows the scroll pane, and zero
   * shows the empty state. isDirty ensures the layout is revalidated only when something was
   * actually swapped. For example, the first append gives a count of 1, removes emptyState and
   * adds scrollPane, then revalidates. A second append changes nothing.
   */
  private fun onTimelineMessagesCountChange(newCount: Int) {
    logger.debug("Timeline messages count changed, it's now $newCount")
    var isDirty = false
    if (newCount > 0) {
      // A message that arrives outside history loading soft-dismisses the bottom banner. During a
      // batch the banner stays.
      if (!isLoadingHistory) {
        // The parent check skips a banner that is no longer attached to queryPanel.
        if (bottomBanner?.parent == queryPanel) {
          silentlyRemoveBottomBanner()
          isDirty = true
        }
      }
      if (emptyState.parent == this) {
        remove(emptyState)
        isDirty = true
      }
      if (scrollPane.parent != this) {
        addToCenter(scrollPane)
        isDirty = true
      }
    }
    else {
      // Runs on every zero-count call, even when the empty state is already showing.
      emptyState.refreshSampleQueries()
      if (scrollPane.parent == this) {
        remove(scrollPane)
        isDirty = true
      }
      if (emptyState.parent != this) {
        addToCenter(emptyState)
        isDirty = true
      }
    }
    if (isDirty) {
      logger.debug("Revalidating layout, as something changed. Current content: ${(layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER)}")
      invalidate()
      revalidateAndRepaint(this)
    }
  }

  /**
   * The timeline starts with no children, so the empty state is installed directly. The listener
   * is registered before any command can add messages.
   */
  init {
    addToCenter(emptyState)
    addToBottom(queryPanel)
    timeline.addContainerListener(object : ContainerListener {
      override fun componentAdded(e: ContainerEvent?) {
        onTimelineMessagesCountChange(timeline.components.size)
      }

      override fun componentRemoved(e: ContainerEvent?) {
        onTimelineMessagesCountChange(timeline.components.size)
      }
    })
    // flowOn moves the upstream, including onEach, to Dispatchers.Default. Each command then gets
    // its own coroutine on the EDT, so handleCommand and all Swing changes run on the EDT.
    commands.onEach {
      logger.trace("Command received: $it")
      scope.launch(Dispatchers.EDT) {
        handleCommand(it)
      }
    }.flowOn(Dispatchers.Default).launchIn(scope)
    // Busy changes take the same route: they are read off the EDT and applied to the query bar on
    // the EDT.
    isBusy.onEach {
      logger.trace("isBusy changed: $it")
      scope.launch(Dispatchers.EDT) {
        queryBar.updateBusyState(it)
      }
    }.flowOn(Dispatchers.Default).launchIn(scope)
  }

  /**
   * Data-carrying commands are matched with is, and singleton commands are compared with ==. A
   * command that matches no branch does nothing.
   */
  @RequiresEdt
  private suspend fun handleCommand(command: TimelineUiCommand) {
    if (command is AppendMessage) {
      appendMessageToPanel(command.message)
    }
    else if (command is AppendChunkToMessage) {
      appendChunkToMessage(command.messageId, command.chunk)
    }
    else if (command is AppendVerifiedChunkToMessage) {
      appendChunkToMessage(command.messageId, command.chunk, isVerified = true)
    }
    else if (command is AppendCitationsToMessage) {
      appendCitationsToMessage(command.messageId, command.citations)
    }
    else if (command is RemoveMessage) {
      removeMessageFromPanel(command.messageId)
    }
    else if (command is ToggleProgressOnMessage) {
      toggleMessageProgress(command.messageId, command.isInProgress)
    }
    else if (command is ShowFeedbackOnMessage) {
      showMessageFeedback(command.messageId, command.feedbackModel)
    }
    else if (command == ClearMessages) {
      // Clearing also wipes the stored query history. removeAll fires componentRemoved for the
      // children, which brings the count back to zero and the empty state back.
      settings.clearQueryHistory()
      timeline.removeAll()
    }
    else if (command == StartBatchUpdate) {
      // While this is set, scrolls and bottom-banner removal are skipped for every message added.
      isLoadingHistory = true
    }
    else if (command == EndBatchUpdate) {
      isLoadingHistory = false
      // One scroll to the end replaces the scrolls that were skipped during the batch.
      scrollToBottomOfTimeline()
    }
    else if (command == DisplayGeolockError) {
      errorPanel.isVisible = true
    }
    else if (command == ClearQuery) {
      queryBar.clearQuery()
    }
    else if (command == HideBanners) {
      removeTopBanner()
      removeBottomBanner()
    }
    else if (command is ShowTopBanner) {
      showTopBanner(command.bannerModel)
    }
    else if (command is ShowBottomBanner) {
      showBottomBanner(command.bannerModel)
    }
    else if (command is EnableStudioBotUiInteractive) {
      setStudioBotUiInteractive(true)
    }
    else if (command == DisableStudioBotUiInteractive) {
      setStudioBotUiInteractive(false)
    }
  }

  /**
   * Adding the panel fires the container listener first, which may swap in the scroll pane, before
   * the scroll pane is revalidated.
   */
  private fun appendMessageToPanel(message: Message, revalidate: Boolean = true) {
    logger.trace("Adding message: $message")
    val messagePanel = MessagePanel(project, disposable, scope)
      .also { it.display(message) }
    timeline.add(messagePanel)
    if (revalidate) revalidateAndRepaint(scrollPane)

    // Does nothing while history is loading.
    scrollToBottomOfTimeline()
  }

  /**
   * Finds the target panel by id. An unknown id is logged as an error and the chunk is dropped.
   * Verified chunks go through appendVerifiedChunk, and the rest through appendMessageChunk.
   */
  private fun appendChunkToMessage(messageId: Long, chunk: MessageChunk, isVerified: Boolean = false) {
    val messagePanel = getMessagePanels().find { it.messageId == messageId } ?: run {
      logger.error("Trying to add chunk to message $messageId, but it's not visible")
      return
    }
    if (isVerified) {
      messagePanel.appendVerifiedChunk(chunk)
    }
    else {
      messagePanel.appendMessageChunk(chunk)
    }
    // last() cannot fail here, because the panel was just found in the same list. Only a chunk
    // added to the newest message scrolls, so streaming into an older message does not move the
    // view.
    if (messagePanel == getMessagePanels().last()) {
      scrollToBottomOfTimeline()
    }
  }

  /**
   * The scroll is registered with whenSizeChanges(once = true) and then queued with invokeLater.
   * That way it uses the timeline's preferred height after the new content has been laid out, not
   * before.
   */
  private fun scrollToBottomOfTimeline() {
    if (isLoadingHistory) return

    timeline.whenSizeChanges(once = true) {
      ApplicationManager.getApplication().invokeLater {
        // A 1×1 rectangle at y = preferred height lies just past the content. With a preferred
        // height of 2000 in a 600-pixel viewport, the viewport moves to roughly 1400–2000.
        timeline.scrollRectToVisible(Rectangle(0, timeline.preferredSize.height, 1, 1))
      }
    }
  }

  /**
   * An unknown id is logged and nothing happens. An empty list is logged and ignored, but the
   * scroll check still runs.
   */
  private fun appendCitationsToMessage(messageId: Long, citations: List<Citation>) {
    val messagePanel = getMessagePanels().find { it.messageId == messageId } ?: run {
      logger.error("Trying to add citations to message $messageId, but it's not visible")
      return
    }
    if (citations.isNotEmpty()) {
      messagePanel.appendCitations(citations)
    }
    else {
      logger.warn("Trying to append an empty citations list to message $messageId was ignored")
    }
    if (messagePanel == getMessagePanels().last()) {
      scrollToBottomOfTimeline()
    }
  }

  private fun removeMessageFromPanel(messageId: Long) {
    val panelToRemove = getMessagePanels().find { it.messageId == messageId } ?: run {
      logger.error("Trying to remove message $messageId from timeline, but it is not there")
      return
    }

    removeItemPanel(panelToRemove)
  }

  /**
   * Removing the panel fires componentRemoved, so removing the last message brings back the empty
   * state.
   */
  private fun removeItemPanel(panelToRemove: JPanel) {
    logger.info("Removing item panel: $panelToRemove")
    timeline.remove(panelToRemove)
    revalidateAndRepaint(scrollPane)
  }

  /**
   * Turning progress off also calls onMessageReceptionCompleted on the panel. Turning it on only
   * sets the flag.
   */
  private fun toggleMessageProgress(messageId: Long, isInProgress: Boolean) {
    val messagePanel = getMessagePanels().find { it.messageId == messageId } ?: run {
      logger.error("Trying to set progress state on $messageId, but it is not there")
      return
    }
    messagePanel.setInProgress(isInProgress)
    if (!isInProgress) {
      messagePanel.onMessageReceptionCompleted()
    }
  }

  private fun showMessageFeedback(messageId: Long, feedbackModel: MessageFeedbackModel) {
    val messagePanel = getMessagePanels().find { it.messageId == messageId } ?: run {
      logger.error("Trying to display feedback buttons for $messageId, but it is not there")
      return
    }
    messagePanel.showFeedbackButtons(feedbackModel)
  }

  /**
   * Needs at least two MessagePanels, and treats the second-to-last as the question and the last
   * as its answer. Other child types are not counted.
   */
  private fun copyLastQaScreenshot() {
    val messagePanels = getMessagePanels()
    if (messagePanels.size < 2) {
      logger.warn("Cannot copy last Q&A to clipboard as there is no Q&A to copy")
      return
    }

    val lastQuestion = messagePanels[messagePanels.lastIndex - 1]
    val lastQuestionResponse = messagePanels.last()

    val timelineImage = UIUtil.createImage(timeline, timeline.bounds.width, timeline.bounds.height, BufferedImage.TYPE_INT_RGB)
    timeline.paint(timelineImage.graphics)
    // Maps component coordinates to image pixels. If the image is twice the timeline height, a
    // question at y=600 and an answer ending at y=1000 give a subimage that starts at 1200 and is
    // 800 high.
    val timelineToImageScaleFactor = timelineImage.height.toFloat() / timeline.height

    val qaImage = timelineImage.getSubimage(0,
                                            (lastQuestion.y * timelineToImageScaleFactor).roundToInt(),
                                            timelineImage.width,
                                            ((lastQuestionResponse.bounds.bottom - lastQuestion.y) * timelineToImageScaleFactor).roundToInt()
    )
    logger.debug("Copying last Q&A to the clipboard (size: ${qaImage.width}x${qaImage.height})")
    try {
      val imageSelection = ImageTransferable(qaImage)
      Toolkit.getDefaultToolkit().systemClipboard.setContents(imageSelection, null)
    }
    catch (_: Throwable) {
      // Copying to the clipboard is best effort; any failure is ignored.
    }
  }

  /**
   * Replaces any current bottom banner. The model is stored so that its soft-dismiss callback can
   * run later, and the panel goes in the top slot of queryPanel, above the query bar.
   */
  private fun showBottomBanner(bannerModel: TimelineBanner) {
    removeBottomBanner()
    bottomBannerModel = bannerModel
    bottomBanner = getBannerPanel(bannerModel)
    queryPanel.addToTop(bottomBanner!!)
    revalidateAndRepaint(this)
  }

  /**
   * Replaces any current top banner and puts the new one in the top slot of the timeline panel
   * itself.
   */
  private fun showTopBanner(bannerModel: TimelineBanner) {
    removeTopBanner()
    topBanner = getBannerPanel(bannerModel)
    addToTop(topBanner!!)
    revalidateAndRepaint(this)
  }

  /**
   * The dismiss action depends on severity. INFORMATION only hides the banner, and NOTICE hides it
   * and then calls the model's onDismiss. WARNING and ERROR get a hiding action only when they are
   * not sticky. The information variant gets no actions.
   */
  private fun getBannerPanel(bannerModel: TimelineBanner) =
    when (bannerModel.severity) {
      TimelineBanner.Severity.INFORMATION -> BannerPanel.createInfoVariant(disposable, bannerModel.text,
                                                                           onDismiss = {
                                                                             it.isVisible = false
                                                                           }, fullWidth = true)
      TimelineBanner.Severity.NOTICE -> BannerPanel.createNoticeVariant(disposable, bannerModel.text,
                                                                          onDismiss = {
                                                                             it.isVisible = false
                                                                             bannerModel.onDismiss?.invoke()
                                                                           }, fullWidth = true, actions = bannerModel.actions,
                                                                          hyperlinkListener = bannerModel.hyperlinkListener)
      TimelineBanner.Severity.WARNING -> BannerPanel.createWarningVariant(disposable, bannerModel.text,
                                                                          onDismiss = dismissIfNotStickyAction(bannerModel),
                                                                          actions = bannerModel.actions, fullWidth = true)
      TimelineBanner.Severity.ERROR -> BannerPanel.createErrorVariant(disposable, bannerModel.text,
                                                                      onDismiss = dismissIfNotStickyAction(bannerModel),
                                                                      actions = bannerModel.actions, fullWidth = true)
    }

  /**
   * Does nothing when no top banner is shown.
   */
  private fun removeTopBanner() {
    if (topBanner == null) { return }
    remove(topBanner)
    topBanner = null
    revalidateAndRepaint(this)
  }

  /**
   * Calls the model's onSoftDismiss before removing the banner, which tells the owner that the
   * banner went away without a user action. It is called only from the count-change path.
   */
  private fun silentlyRemoveBottomBanner() {
    bottomBannerModel?.onSoftDismiss?.invoke()
    removeBottomBanner()
  }

  /**
   * Removes the banner without calling any of its callbacks. This path serves HideBanners and
   * replacement by showBottomBanner.
   */
  private fun removeBottomBanner() {
    if (bottomBanner == null) { return }
    queryPanel.remove(bottomBanner)
    bottomBanner = null
    revalidateAndRepaint(this)
  }

  /**
   * A sticky banner gets a null dismiss action rather than one that hides it.
   */
  private fun dismissIfNotStickyAction(bannerModel: TimelineBanner): (BannerPanel.() -> Unit)? =
    if (!bannerModel.isSticky) { { isVisible = false } } else { null }

  /**
   * Enables or disables the query area and the history action together, then asks the empty state
   * to recompute its display.
   */
  private fun setStudioBotUiInteractive(shouldBeActive: Boolean) {
    queryBar.setQueryAreaEnabled(shouldBeActive)
    queryBar.setHistoryActionEnabled(shouldBeActive)
    emptyState.recomputeEmptyStatePanelDisplay()
  }

  /**
   * The focus request is queued with invokeLater, so it runs after the panel has been added to a
   * displayable hierarchy.
   */
  override fun addNotify() {
    super.addNotify()
    ApplicationManager.getApplication().invokeLater {
      queryBar.requestFocus()
    }
  }
}
