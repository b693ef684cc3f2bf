// Stand-in for the host's App Quality Insights point that suggests a code fix for an issue (a crash or an ANR) in the given files.
package com.android.tools.idea.insights.ai

import com.android.tools.idea.insights.ai.transform.TransformDiffViewerEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow

interface FixSuggester {
  /** The fix's progress for the diff viewer; the work stops when [parentDisposable] is disposed. */
  fun suggestFix(project: Project, insight: String, files: List<VirtualFile>, parentDisposable: Disposable): Flow<TransformDiffViewerEvent>

  companion object {
    val EP_NAME = ExtensionPointName.create<FixSuggester>("com.android.tools.idea.insights.ai.fixSuggester")
  }
}
