// Stand-in for the host's visual lint: an issue of a rendered preview and the files it concerns; with no renderer the analysis finds none.
package com.android.tools.idea.uibuilder.visual.visuallint

import com.android.tools.idea.common.error.Issue
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class VisualLintRenderIssue(summary: String, description: String, val affectedFiles: List<VirtualFile>) : Issue(summary, description)

object VisualLintService {
  /** The issues of the rendered previews of [composableName] in [file]; nothing is rendered here. */
  fun analyze(project: Project, file: VirtualFile, composableName: String): List<VisualLintRenderIssue> = emptyList()
}
