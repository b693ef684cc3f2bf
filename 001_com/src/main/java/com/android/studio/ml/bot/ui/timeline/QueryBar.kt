/*
 * Builds the query input: a text area with an attachments strip above it and the history and send
 * buttons below. The send button is enabled only when the bar is not busy, input is enabled and
 * the text is not blank. `updateSendButton` recomputes this whenever any of those three inputs
 * changes. The send button and the text area's own submit path both go through `submit`, which
 * ignores the request while busy, hands off the text with its converted attachments, and then
 * clears the box. Pasted or dropped content passes through `PasteProvider`.
 */
package com.android.studio.ml.bot.ui.timeline

import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.Attachment as BotAttachment
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.bot.ui.compose.ComposeAttachment
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import javax.swing.JButton
import javax.swing.border.CompoundBorder
import kotlinx.coroutines.CoroutineScope

/**
 * The query box under the timeline, with its history and send buttons; [onSubmit] gets each query sent while not busy.
 * Where attachments are supported, images pasted or dropped in the box show above its text and go with the query.
 */
internal class QueryBar(
  project: Project,
  disposable: Disposable,
  scope: CoroutineScope,
  settings: StudioBotAppSettings,
  private val onSubmit: (BotTimelineQuery) -> Unit,
) : BorderLayoutPanel() {
  private var isBusy = false
  private var isQueryEnabled = true
  /**
   * History is passed as a lambda, so the current `settings.queryHistory` is read each time it is
   * needed; the two callbacks let the text area refresh the send button and submit on its own.
   */
  private val queryTextArea = QueryTextArea({ settings.queryHistory }, disposable, { updateSendButton() }, ::submit)
  private val attachmentsPanel = QueryAttachmentsPanel()
  private val historyButton = JButton(AllIcons.Vcs.History).apply {
    toolTipText = SmlBundle.message("sml.studiobot.timeline.query.historyPopup.title")
    addActionListener { queryTextArea.showHistoryPopup() }
  }
  /**
   * Starts disabled because the text area starts empty.
   */
  private val sendButton = JButton(SmlIcons.Send).apply { isEnabled = false; addActionListener { submit(queryTextArea.text) } }

  init {
    background = StudioBotUi.Colors.Timeline.QueryBar.background()
    border = CompoundBorder(
      JBUI.Borders.empty(StudioBotUi.Metrics.Timeline.QueryBar.margins),
      CompoundBorder(
        JBUI.Borders.customLine(StudioBotUi.Colors.Timeline.QueryBar.border(), StudioBotUi.Metrics.Timeline.QueryBar.strokeWidth),
        JBUI.Borders.empty(StudioBotUi.Metrics.Timeline.QueryBar.insets),
      ),
    )
    // The attachment-support flag is passed as a function, so `PasteProvider` checks it at paste
    // time rather than once here.
    queryTextArea.transferHandler = PasteProvider(
      scope, attachmentsPanel::addAttachment, queryTextArea::pasteString, StudioBotFlags.getInstance()::isAttachmentSupportEnabled,
    ).asTransferHandler()
    addToTop(attachmentsPanel)
    addToCenter(queryTextArea)
    addToBottom(BorderLayoutPanel().apply { isOpaque = false; addToLeft(historyButton); addToRight(sendButton) })
  }

  private fun submit(text: String) {
    // Guards the text area's direct submit path, which does not go through the disabled send
    // button.
    if (isBusy) return
    // Attachments that can't be converted, such as in-memory images whose painter has not loaded,
    // are left out of the query.
    onSubmit(BotTimelineQuery(text, attachmentsPanel.model.mapNotNull { it.toTimelineAttachment() }))
    // Runs after `onSubmit`, so the query has already been built from the text and attachments
    // before they are cleared.
    clearQuery()
  }

  private fun updateSendButton() {
    // For example, when not busy and enabled with text "  ", the button stays disabled because the
    // text is blank.
    sendButton.isEnabled = !isBusy && isQueryEnabled && queryTextArea.text.isNotBlank()
  }

  /** While busy with an answer, no query is sent. */
  fun updateBusyState(busy: Boolean) {
    isBusy = busy
    updateSendButton()
  }

  fun clearQuery() {
    queryTextArea.text = ""
    attachmentsPanel.clear()
  }

  fun setQueryAreaEnabled(enabled: Boolean) {
    isQueryEnabled = enabled
    // The flag is kept alongside the text area's own state so the send button can take it into
    // account.
    queryTextArea.setTextAreaEnabled(enabled)
    updateSendButton()
  }

  fun setHistoryActionEnabled(enabled: Boolean) {
    historyButton.isEnabled = enabled
  }

  /**
   * Focus goes straight to the text area, so the caret lands where the user types.
   */
  override fun requestFocus() = queryTextArea.requestFocus()
}

/** The timeline's form of an image in the query box: a file's image, or an image in memory once it is decoded. */
private fun ComposeAttachment.toTimelineAttachment(): Attachment? = when (this) {
  is ComposeAttachment.Image -> when (val image = attachment) {
    is BotAttachment.LocalImage -> Attachment.Image(image.path, painter)
    is BotAttachment.InMemoryImage ->
      (painter.value as? LoadablePainter.Loaded)?.let { Attachment.InMemoryImage.of(image.id, image.mimeType, mutableStateOf(it)) }
  }
}
