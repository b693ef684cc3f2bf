package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlin.io.path.exists
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Keeps the files and folders attached to queries, listed in the context drawer, from one query to the next. */
class ContextDrawerPersister {
  private val _userAttachments = MutableStateFlow<List<ContextDrawerAttachment>>(emptyList())
  val userAttachments: StateFlow<List<ContextDrawerAttachment>> = _userAttachments.asStateFlow()

  /** Adds [attachments], keeping one entry per id. */
  fun addAttachments(attachments: List<ContextDrawerAttachment>) =
    _userAttachments.update { (it + attachments).distinctBy { a -> a.id } }

  fun removeAttachment(attachment: ContextDrawerAttachment) = removeAttachments(listOf(attachment))

  fun removeAttachments(attachments: List<ContextDrawerAttachment>) = _userAttachments.update { it - attachments.toSet() }

  fun clearUserAttachments() = _userAttachments.update { emptyList() }

  /** Drops the attachments whose file is gone or lies outside [project]. */
  fun removeInvalidAttachments(project: Project) = _userAttachments.update {
    it.filter { a -> a.path.exists() && project.basePath?.let { base -> a.path.startsWith(base) } != false }
  }

  companion object {
    fun getInstance(): ContextDrawerPersister = service()
    @get:JvmName("instance") val instance: ContextDrawerPersister get() = getInstance()
  }
}
