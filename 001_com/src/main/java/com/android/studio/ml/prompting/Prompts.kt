package com.android.studio.ml.prompting

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.toNioPathOrNull
import kotlin.io.path.Path

fun Prompt.lastMessage(): Prompt.Message = messages.last()

/** The text and code of this message, one chunk a line; a function's response is its text. */
fun Prompt.Message.queryString(): String = (this as? Prompt.FunctionResponseMessage)?.response
  ?: chunks.mapNotNull { if (it is Prompt.TextChunk) it.text else (it as? Prompt.CodeChunk)?.code }.joinToString("\n")

/** The files the user attached to [prompt]'s context, with their selections. */
fun extractAttachments(prompt: Prompt, project: Project): List<Attachment> =
  prompt.messages.filterIsInstance<Prompt.ContextMessage>().flatMap { it.files }.filter { it.attachedByUser }.mapNotNull { file ->
    val path = file.virtualFile.toNioPathOrNull() ?: return@mapNotNull null
    Attachment.TextFile(path, true, project.basePath?.let { Path(it).relativize(path).toString() },
                        selection = file.range?.let { TextRange(it.startOffset, it.endOffset) })
  }

/** The user's query as the conversation shows it. */
fun makeSmlConversationRequest(
  text: String, attachments: List<Attachment>, inlineReferenceRanges: List<TextRange>, isMarkdown: Boolean,
): SmlConversation.Request = SmlConversation.Request(text, isMarkdown, inlineReferenceRanges, attachments)
