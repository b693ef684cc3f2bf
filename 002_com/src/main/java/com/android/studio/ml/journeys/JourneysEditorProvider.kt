/*
 * Opens journey XML files in a split editor. A file is accepted only when it is a journey file and
 * the journeys flag is on.
 */
package com.android.studio.ml.journeys

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Editor provider for Journeys XML files. This is loaded via plugin.xml */
@StabilityInferred(parameters = 1)
class JourneysEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean {
    // This needs a read lock, because isJourneyFile is annotated to require one.
    if (!JourneyUtils.isJourneyFile(file, project)) {
      return false
    }
    return StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get()
  }

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    return JourneysSplitEditor(project, file)
  }

  override fun getEditorTypeId(): String = ID

  /**
   * HIDE_OTHER_EDITORS keeps other editors, such as the plain text editor, from appearing beside
   * this one.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_OTHER_EDITORS

  companion object {
    /**
     * This value is returned as the editor type id.
     */
    const val ID = "journeys-with-gemini-editor"
  }
}
