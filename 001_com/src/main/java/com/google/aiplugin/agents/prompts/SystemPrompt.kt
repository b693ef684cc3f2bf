/*
 * Builds the default agent's system prompt. It starts with a blank line and the shared default
 * prompt, then notes the file in the selected editor and other recently edited files.
 */
package com.google.aiplugin.agents.prompts

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class SystemPrompt(val project: Project) {

  private fun ideContext(project: Project): String {
    val currentFile = FileEditorManager.getInstance(project).selectedEditor?.file
    // Leaves out the current file so it is not listed both as current and as recent.
    val recentFiles = EditorHistoryManager.getInstance(project).fileList.filterNot { it == currentFile }
    val usedFiles = mutableListOf<VirtualFile>().also {
      it.addAll(recentFiles)
      if (currentFile != null) it.add(currentFile)
    }
    return buildString {
      if (currentFile != null) {
        append("The user is currently editing the file at ${currentFile.path}\n")
      }
      // With no selected file and no history, ideContext yields an empty string, so the prompt
      // ends after the default text.
      if (recentFiles.isNotEmpty()) {
        append("The user has recently edited the following files:\n")
        recentFiles.forEach {
          append(it.path)
          append("\n")
        }
      }
    }
  }

  /**
   * The file collection is always empty; for current A.kt and history [B.kt, A.kt], the text lists
   * A.kt as current, then B.kt.
   */
  fun defaultAgent(
  ): Pair<String, Collection<VirtualFile>> {
    return Pair(
      buildString {
        appendLine()
        appendLine(DEFAULT_SYSTEM_PROMPT)
        append(ideContext(project))
      }, emptyList())
  }
}
