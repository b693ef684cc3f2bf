package com.android.studio.ml.completion

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

/** Reports the inline completion events of each editor to the completion metrics. */
interface SmlInlineCompletionEventListenerService {
  /** Adds the listener to [editor]'s inline completion once. */
  fun ensureRegistered(editor: Editor)

  companion object {
    fun getInstance(): SmlInlineCompletionEventListenerService = service()
  }
}
