/*
 * Starts a fix suggestion in a coroutine and returns a shared event flow right away, before any
 * result exists; suggestFixBlock runs in a scope made from parentDisposable and emits into that
 * flow.
 */
package com.android.studio.ml.insights

import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.insights.ai.FixSuggester
import com.android.tools.idea.insights.ai.transform.TransformDiffViewerEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class SmlFixSuggester : FixSuggester {
  override fun suggestFix(
    project: Project,
    insight: String,
    files: List<VirtualFile>,
    parentDisposable: Disposable,
  ): Flow<TransformDiffViewerEvent> {
    // A replay of 1 lets late collectors see the latest event, and DROP_OLDEST keeps emits from
    // suspending.
    val flow =
      MutableSharedFlow<TransformDiffViewerEvent>(
        1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )
    val scope = parentDisposable.createCoroutineScope()
    scope.launch(block = suggestFixBlock(project, files, insight, flow))
    return flow
  }
}
