package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlin.io.path.exists
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Keeps the files and folders attached to queries, listed in the context drawer, from one query to the next; the
 * attached files also from one start to the next, in the settings' properties.
 */
class ContextDrawerPersister {
  private val _userAttachments = MutableStateFlow<List<ContextDrawerAttachment>>(
    PropertiesComponent.getInstance().getValue(KEY).orEmpty().lines().filter { it.isNotEmpty() }.map { Attachment.TextFile(Path.of(it), attachedByUser = true) })
  val userAttachments: StateFlow<List<ContextDrawerAttachment>> = _userAttachments.asStateFlow()

  private fun update(change: (List<ContextDrawerAttachment>) -> List<ContextDrawerAttachment>) {
    _userAttachments.update(change)
    PropertiesComponent.getInstance().setValue(KEY, _userAttachments.value.filterIsInstance<Attachment.TextFile>().joinToString("\n") { "${it.path}" }.ifEmpty { null })
  }

  /** Adds [attachments], keeping one entry per id. */
  fun addAttachments(attachments: List<ContextDrawerAttachment>) = update { (it + attachments).distinctBy { a -> a.id } }

  fun removeAttachment(attachment: ContextDrawerAttachment) = removeAttachments(listOf(attachment))

  fun removeAttachments(attachments: List<ContextDrawerAttachment>) = update { it - attachments.toSet() }

  fun clearUserAttachments() = update { emptyList() }

  /** Drops the attachments whose file is gone or lies outside [project]. */
  fun removeInvalidAttachments(project: Project) = update {
    it.filter { a -> a.path.exists() && project.basePath?.let { base -> a.path.startsWith(base) } != false }
  }

  companion object {
    private const val KEY = "com.android.studio.ml.contextDrawer.files"

    fun getInstance(): ContextDrawerPersister = service()
    @get:JvmName("instance") val instance: ContextDrawerPersister get() = getInstance()
  }
}
