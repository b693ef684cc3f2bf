/*
 * Gives each logcat console editor its own StudioBotFilter, built anew on every create call.
 */
package com.android.studio.ml.logcat

import com.android.tools.idea.logcat.LogcatConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.ex.EditorEx

class GeminiLogcatConsoleFilterProvider : LogcatConsoleFilterProvider {
  override fun create(editor: EditorEx): Filter = StudioBotFilter(editor)
}
