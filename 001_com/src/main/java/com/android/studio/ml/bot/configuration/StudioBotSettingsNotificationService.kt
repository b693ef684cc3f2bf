package com.android.studio.ml.bot.configuration

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/** Tells its listeners that the assistant's settings were changed. */
@Service(Service.Level.APP)
class StudioBotSettingsNotificationService {
  private val listeners = CopyOnWriteArrayList<() -> Unit>()

  /** Calls [listener] on each change until [parentDisposable] is disposed. */
  fun addListener(parentDisposable: Disposable, listener: () -> Unit) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun notifySettingsUpdated() = listeners.forEach { it() }

  companion object {
    fun getInstance(): StudioBotSettingsNotificationService = service()
  }
}
