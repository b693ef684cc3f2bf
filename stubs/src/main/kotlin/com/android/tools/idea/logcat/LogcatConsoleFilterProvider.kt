// Stand-in for the host's logcat extension giving each logcat editor its own console filter.
package com.android.tools.idea.logcat

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.extensions.ExtensionPointName

interface LogcatConsoleFilterProvider {
  fun create(editor: EditorEx): Filter

  companion object {
    val EP_NAME = ExtensionPointName.create<LogcatConsoleFilterProvider>("com.android.tools.idea.logcat.logcatConsoleFilterProvider")
  }
}
