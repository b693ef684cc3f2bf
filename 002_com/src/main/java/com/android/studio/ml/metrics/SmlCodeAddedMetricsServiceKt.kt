@file:JvmName("SmlCodeAddedMetricsServiceKt")

package com.android.studio.ml.metrics

import com.android.studio.ml.completion.CompletionLanguage
import com.android.studio.ml.completion.isCompletionEnabled
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectLocator

internal fun isDocumentEligibleForCompletion(document: Document): Boolean {
  // Documents without a backing file are never eligible.
  val file = FileDocumentManager.getInstance().getFile(document) ?: return false

  // Files that don't belong to any project are eligible.
  val containingProjects: List<Project> = ProjectLocator.getInstance().getProjectsForFile(file).filterNotNull()
  if (containingProjects.isEmpty()) {
    return true
  }

  // A file in several projects is eligible if at least one project has completion enabled for its
  // type and does not AI-exclude it.
  val aiExcludeService: AiExcludeService = service<StudioBot>().aiExcludeService()
  // Eligible if completion is enabled and the file isn't excluded for at least one containing project.
  return containingProjects.any { project ->
    CompletionLanguage.from(file.fileType)?.mimeType?.isCompletionEnabled(project) == true && !aiExcludeService.isFileExcluded(project, file)
  }
}
