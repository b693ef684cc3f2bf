/*
 * Shows either a centered loading indicator or the timeline panel in its center, one at a time,
 * starting with the loading indicator. handleCommand switches between them only on batch-update
 * commands and ignores every other command. The timeline panel is handed the same commands flow,
 * busy flow and submit callback. The timeline panel is built once in the constructor, and citation
 * lookups are forwarded to it.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.CenterContentLayout
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel

import java.awt.Component

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.SwingConstants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * A [BorderLayoutPanel] that wraps an existing conversation and handles intermediate states like
 * showing a loading indicator.
 */
internal class BotTimelineWrapperPanel(
  project: Project,
  disposable: Disposable,
  scope: CoroutineScope,
  settings: StudioBotAppSettings,
  commands: Flow<TimelineUiCommand>,
  isBusy: Flow<Boolean>,
  onUserQuerySubmit: (BotTimelineQuery) -> Unit,
) : BorderLayoutPanel() {
  private val loadingPanel: BorderLayoutPanel
  private val timelinePanel: TimelinePanel

  init {
    loadingPanel =
      BorderLayoutPanel().apply {
        layout = CenterContentLayout()

        val contents =
          JPanel().apply {
            // Stacks the spinner, an 8-pixel scaled gap and the loading text vertically; both
            // labels are center-aligned on the X axis so the column lines up.
            layout = BoxLayout(this, BoxLayout.Y_AXIS)

            val icon =
              JBLabel(AnimatedIcon.Big()).apply {
                this.alignmentX = Component.CENTER_ALIGNMENT
              }
            add(icon)

            add(Box.createVerticalStrut(JBUI.scale(8)))

            val text =
              JBLabel(SmlBundle.message("sml.studiobot.timeline.loading.text")).apply {
                this.alignmentX = Component.CENTER_ALIGNMENT
                this.horizontalAlignment = SwingConstants.CENTER
              }
            add(text)
          }
        add(contents)

        border = JBUI.Borders.empty(0, 30)
      }
    // Created eagerly and reused: each EndBatchUpdate re-adds this same instance rather than
    // building a new one.
    timelinePanel =
      TimelinePanel(project, disposable, scope, settings, commands, isBusy, onUserQuerySubmit)

    addToCenter(loadingPanel)
    // Prevent reducing the component size
    minimumSize = JBDimension(350, 400)
  }

  /**
   * Applies a [TimelineUiCommand] to the panel
   *
   * @param command The command to handle
   */
  @RequiresEdt
  fun handleCommand(command: TimelineUiCommand) {
    when (command) {
      is TimelineUiCommand.StartBatchUpdate -> {
        // removeAll before adding keeps exactly one child in the center; revalidate and repaint
        // are needed because Swing does not lay out again on its own after children change.
        removeAll()
        addToCenter(loadingPanel)
        revalidateAndRepaint(this)
      }
      is TimelineUiCommand.EndBatchUpdate -> {
        removeAll()
        addToCenter(timelinePanel)
        revalidateAndRepaint(this)
      }
      else -> {}
    }
  }

  /** See [BotTimelineView.getCitationsForCode]. */
  fun getCitationsForCode(messageId: Long, codeText: String) =
    (this.timelinePanel).getCitationsForText(messageId, codeText)
}
