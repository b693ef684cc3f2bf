/*
 * Backs the timeline view with a wrapper panel and three flows: UI commands, the busy state and
 * user queries. Each command given to sendCommand goes into a replaying shared flow that is passed
 * to the panel. It is also handed to the wrapper panel on the EDT, which switches between loading
 * and timeline content. Queries submitted in the panel are re-emitted through onUserQuerySubmit
 * from a coroutine in this view's scope. Coroutines run in a scope made from a child disposable of
 * the parent, which onNavigateAway disposes before cancelling the scope.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Implementation of [BotTimelineView] to display a timeline constructed by the UI. */
internal class BotTimelineViewImpl(
  project: Project,
  parentDisposable: Disposable,
  override val settings: StudioBotAppSettings,
) : BotTimelineView {
  private val disposable = Disposer.newDisposable("BotTimelineView").also { Disposer.register(parentDisposable, it) }
  private val scope = disposable.createCoroutineScope(context = CoroutineName("Sml.TimelineView"))

  override val component: BotTimelineWrapperPanel
  /**
   * Replays the last 16 commands to collectors that subscribe late, and the unlimited extra buffer
   * lets tryEmit in sendCommand succeed without suspending.
   */
  private val commands = MutableSharedFlow<TimelineUiCommand>(replay = 16, extraBufferCapacity = Channel.UNLIMITED)
  private val _isBusy = MutableStateFlow<Boolean>(false)
  private val _onUserQuerySubmit = MutableSharedFlow<BotTimelineQuery>()
  override val onUserQuerySubmit = this._onUserQuerySubmit.asSharedFlow()

  init {
    component =
      BotTimelineWrapperPanel(project, disposable, scope, settings, commands, _isBusy) { query ->
        scope.launch { _onUserQuerySubmit.emit(query) }
      }
  }

  override fun onNavigateAway() {
    Disposer.dispose(disposable)
    scope.cancel("Navigating away")
  }

  /**
   * Sends a [TimelineUiCommand] to the timeline.
   *
   * @param command the command to send.
   */
  override fun sendCommand(command: TimelineUiCommand) {
    commands.tryEmit(command)
    scope.launch(Dispatchers.EDT) { component.handleCommand(command) }
  }

  /** See [BotTimelineView.getCitationsForCode]. */
  override fun getCitationsForCode(messageId: Long, codeText: String) =
    this.component.getCitationsForCode(messageId, codeText)

  override var isBusy: Boolean
    get() = _isBusy.value
    set(value) {
      // The write happens in a launched coroutine, so reading isBusy right after setting it can
      // still return the previous value.
      scope.launch { _isBusy.emit(value) }
    }
}
