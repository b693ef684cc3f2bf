package com.google.tools.intellij.aiplugin.recitation

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/** The sources that prompts sent from the project's files recite, by file, until the user ignores them. */
@Service(Service.Level.PROJECT)
class RecitationTrackingService {
  private val promptCitations = ConcurrentHashMap<VirtualFile, List<Citation>>()

  fun addPromptCitations(file: VirtualFile, citations: List<Citation>) {
    if (citations.isNotEmpty()) promptCitations.merge(file, citations) { old, new -> (old + new).distinct() }
  }

  fun getPromptCitations(file: VirtualFile): List<Citation> = promptCitations[file].orEmpty()

  /** Drops [citations] from every file. */
  fun removePromptCitation(citations: List<Citation>) {
    for (file in promptCitations.keys) promptCitations.computeIfPresent(file) { _, old -> (old - citations.toSet()).ifEmpty { null } }
  }

  companion object {
    fun getInstance(project: Project): RecitationTrackingService = project.getService(RecitationTrackingService::class.java)
  }
}
