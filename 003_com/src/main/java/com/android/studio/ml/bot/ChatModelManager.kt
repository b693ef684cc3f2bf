package com.android.studio.ml.bot

import com.android.studio.ml.ModelProvider
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile

/** The model the chat talks to. */
@Service(Service.Level.APP)
class ChatModelManager {
  /** The active (else the default) provider's model, while the assistant is available; else null. */
  val currentChatModelOrDefault: Model?
    get() = if (StudioBot.getInstance().isAvailable) ModelProvider.activeModelProvider().model else null

  companion object {
    fun getInstance(): ChatModelManager = service()
  }
}

/** Whether the file is over the 25 MB that an attachment may have. */
val VirtualFile.isTooLargeForAttachment: Boolean
  get() = length > 25L * 1024 * 1024
