package com.android.studio.ml.device

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** Arguments for an `adb shell input` command. */
@Serializable
data class AdbShellInputArgs(
  @param:ToolArgument(description = "source of the input") val source: Source,
  @param:ToolArgument(
    description =
      "DISPLAY_ID (Default: -1 for key event, 0 for motion event if not specified.)"
  )
  val displayId: Int,
  @param:ToolArgument(description = "command of the input") val command: Command,
  @param:ToolArgument(description = "arguments passed to the command")
  val args: List<String>,
)
