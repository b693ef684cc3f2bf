/*
 * Rebuilds the display state of a text replacement that has already finished, using its saved
 * Response; nothing is re-applied to the file. The state is fixed in init, and handle must never
 * be called.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RestoredReplaceTextHandler(
  override val tool: Tool<*>,
  val project: Project,
  override val args: ReplaceTextArgs,
  val response: Response,
) : ReplaceTextHandler {
  /**
   * Initializing is overwritten in init before construction ends, so observers only see Restored.
   */
  private val _state =
    MutableStateFlow<SingleFileEditHandlerState>(SingleFileEditHandlerState.Initializing)
  override val state: StateFlow<SingleFileEditHandlerState> = _state.asStateFlow()

  override val context: ToolContext = ToolContext(project)

  init {
    // Only the exact status "file was written" marks the edit as applied, and an error status
    // gives false. content stays null, so no file text is restored.
    val applied = response.status == "file was written"
    _state.value = SingleFileEditHandlerState.Restored(
      file = File(args.absolutePath),
      content = null,
      applied = applied,
      project = this.project,
    )
  }

  override suspend fun handle(): Response {
    throw IllegalStateException("RestoredReplaceTextHandler should not be invoked")
  }
}
