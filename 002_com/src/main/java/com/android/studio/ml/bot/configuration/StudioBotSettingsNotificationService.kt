package com.android.studio.ml.bot.configuration

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Tells listeners that the assistant's settings were updated. */
interface StudioBotSettingsNotificationService {
  /** Calls [listener] on each update until [parentDisposable] is disposed. */
  fun addListener(parentDisposable: Disposable, listener: () -> Unit)

  fun removeListener(listener: () -> Unit)

  fun notifySettingsUpdated()

  /** Emits on each update while collected; [project] is null for the settings of the whole IDE. */
  fun notificationsFlow(project: Project?): Flow<Unit>

  companion object {
    fun getInstance(): StudioBotSettingsNotificationService = service<StudioBotSettingsNotificationServiceImpl>()
  }
}

@Service
class StudioBotSettingsNotificationServiceImpl : StudioBotSettingsNotificationService {
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  override fun addListener(parentDisposable: Disposable, listener: () -> Unit) {
    listeners += listener
    Disposer.register(parentDisposable) { removeListener(listener) }
  }

  override fun removeListener(listener: () -> Unit) {
    listeners -= listener
  }

  override fun notifySettingsUpdated() = listeners.forEach { it() }

  override fun notificationsFlow(project: Project?): Flow<Unit> = callbackFlow {
    val listener = { trySend(Unit); Unit }
    listeners += listener
    awaitClose { removeListener(listener) }
  }
}
