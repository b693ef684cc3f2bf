package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.StudioBotUi
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import icons.SmlIcons
import javax.swing.JButton
import javax.swing.border.CompoundBorder
import kotlinx.coroutines.CoroutineScope

/** The query box under the timeline, with its history and send buttons; [onSubmit] gets each query sent while not busy. */
internal class QueryBar(
  project: Project,
  disposable: Disposable,
  scope: CoroutineScope,
  settings: StudioBotAppSettings,
  private val onSubmit: (BotTimelineQuery) -> Unit,
) : BorderLayoutPanel() {
  private var isBusy = false
  private var isQueryEnabled = true
  private val queryTextArea = QueryTextArea({ settings.queryHistory }, disposable, { updateSendButton() }, ::submit)
  private val historyButton = JButton(AllIcons.Vcs.History).apply {
    toolTipText = SmlBundle.message("sml.studiobot.timeline.query.historyPopup.title")
    addActionListener { queryTextArea.showHistoryPopup() }
  }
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
    addToCenter(queryTextArea)
    addToBottom(BorderLayoutPanel().apply { isOpaque = false; addToLeft(historyButton); addToRight(sendButton) })
  }

  private fun submit(text: String) {
    if (isBusy) return
    onSubmit(BotTimelineQuery(text))
    clearQuery()
  }

  private fun updateSendButton() {
    sendButton.isEnabled = !isBusy && isQueryEnabled && queryTextArea.text.isNotBlank()
  }

  /** While busy with an answer, no query is sent. */
  fun updateBusyState(busy: Boolean) {
    isBusy = busy
    updateSendButton()
  }

  fun clearQuery() {
    queryTextArea.text = ""
  }

  fun setQueryAreaEnabled(enabled: Boolean) {
    isQueryEnabled = enabled
    queryTextArea.setTextAreaEnabled(enabled)
    updateSendButton()
  }

  fun setHistoryActionEnabled(enabled: Boolean) {
    historyButton.isEnabled = enabled
  }

  override fun requestFocus() = queryTextArea.requestFocus()
}
