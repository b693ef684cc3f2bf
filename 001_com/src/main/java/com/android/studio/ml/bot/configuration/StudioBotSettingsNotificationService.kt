package com.android.studio.ml.bot.configuration

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Tells its listeners, and those who follow its flow, that the assistant's settings were changed. */
@Service(Service.Level.APP)
class StudioBotSettingsNotificationService {
  private val listeners = CopyOnWriteArrayList<() -> Unit>()
  private val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /** Calls [listener] on each change until [parentDisposable] is disposed. */
  fun addListener(parentDisposable: Disposable, listener: () -> Unit) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun removeListener(listener: () -> Unit) {
    listeners -= listener
  }

  /** Emits on each change of the IDE's settings or, for a [project], of its settings too. */
  fun notificationsFlow(project: Project?): Flow<Unit> = updates

  fun notifySettingsUpdated() {
    listeners.forEach { it() }
    updates.tryEmit(Unit)
  }

  companion object {
    fun getInstance(): StudioBotSettingsNotificationService = service()
  }
}
