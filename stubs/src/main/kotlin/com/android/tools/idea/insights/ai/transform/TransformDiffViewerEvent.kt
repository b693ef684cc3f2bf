// Stand-in for the host's events of a suggested fix, which its diff viewer shows: the files' new texts, or why there are none.
package com.android.tools.idea.insights.ai.transform

import com.intellij.openapi.vfs.VirtualFile

sealed interface TransformDiffViewerEvent {
  class FixReady(val newTexts: Map<VirtualFile, String>) : TransformDiffViewerEvent

  class Failed(val message: String) : TransformDiffViewerEvent
}
