package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Tells those who follow the assistant's settings that they changed. */
@Service
class StudioBotSettingsNotificationService {
  private val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /** Emits on each change of the IDE's settings or, for a [project], of its settings too. */
  fun notificationsFlow(project: Project?): Flow<Unit> = updates

  fun notifySettingsUpdated() {
    updates.tryEmit(Unit)
  }

  companion object {
    fun getInstance(): StudioBotSettingsNotificationService = service()
  }
}
