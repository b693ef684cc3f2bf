package com.android.studio.ml.bot.ui.timeline

import androidx.compose.runtime.mutableStateListOf
import com.android.studio.ml.bot.Attachment
import com.android.studio.ml.bot.ui.compose.ComposeAttachment
import com.android.studio.ml.bot.ui.compose.ComposeAttachmentService
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.ui.components.BorderLayoutPanel
import kotlinx.coroutines.Dispatchers
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.foundation.enableNewSwingCompositing

internal class MessageAttachmentsPanel : BorderLayoutPanel() {

  /**
   * A Compose snapshot list, so changes to it recompose AttachmentsRow.
   */
  private val attachments = mutableStateListOf<ComposeAttachment>()

  init {
    // Runs before the JewelComposePanel below is built. The panel is transparent so the parent
    // background shows through.
    enableNewSwingCompositing()

    isOpaque = false
    background = null

    addToTop(JewelComposePanel {
      AttachmentsRow(attachments, Dispatchers.Default)
    })
  }

  fun setAttachments(attachments: List<Attachment>) {
    // Replaces rather than appends: earlier attachments are cleared first.
    clear()
    // Throws if the service is missing. The message records the class loader and client id.
    val service1 = ApplicationManager.getApplication().getService(ComposeAttachmentService::class.java)
                   ?: throw RuntimeException("Cannot find service ${ComposeAttachmentService::class.java.getName()} (classloader=${ComposeAttachmentService::class.java.classLoader}, client=${ClientId.currentOrNull})")

    this.attachments.addAll(attachments.map { service1.getComposeAttachment(it) })
  }

  fun clear() {
    attachments.clear()
  }
}
