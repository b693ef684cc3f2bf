package com.android.studio.ml.bot.ui.timeline

import androidx.compose.foundation.background
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.Attachment
import com.android.studio.ml.bot.ui.StudioBotUI
import com.android.studio.ml.bot.ui.compose.ComposeAttachment
import com.android.studio.ml.bot.ui.compose.ComposeAttachmentService
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.bridge.toComposeColor

/**
 * Swing panel hosting a Compose attachment bar. The model is a snapshot state list, so adding or
 * removing items recomposes the bar.
 */
internal class QueryAttachmentsPanel : BorderLayoutPanel() {
    val model = mutableStateListOf<ComposeAttachment>()
    private val composePanel: JComponent =
        JewelComposePanel {
            QueryAttachmentsBar(
                model,
                Modifier.background(StudioBotUI.Colors.Timeline.QueryBar.background().toComposeColor()),
            ) { item ->
                model.remove(item)
            }
        }

    init {
        isOpaque = true
        background = StudioBotUI.Colors.Timeline.QueryBar.background()
        addToCenter(composePanel)
    }

    val attachments: List<Attachment>
        get() = model.toList().map { it.attachment }

    fun addAttachment(attachment: Attachment) {
        val attachmentService = service<ComposeAttachmentService>()
        // Matched by attachment id, so each id appears at most once and a repeat add is logged and
        // ignored.
        if (model.any { it.attachment.id == attachment.id }) {
            thisLogger().info("Ignoring attempt to attach again $attachment")
            return
        }
        model.add(attachmentService.getComposeAttachment(attachment))
    }

    fun clear() {
        model.clear()
    }
}
