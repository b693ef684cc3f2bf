/*
 * Holds the arguments a tool caller gives to deploy an Android module, with a ToolArgument
 * description on each one, and can be decoded with kotlinx.serialization.
 */
package com.android.studio.ml.deploy

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * Decoding needs every field except deployMode, which falls back to DeployMode.RUN when it is
 * missing. launchParam is a single string whose meaning depends on launchType.
 */
@Serializable
data class DeployToolArgs(
  @param:ToolArgument(description = "Type of Application. ") val type: Type,
  @param:ToolArgument(
    description =
      "Name of the module. Most common is the module that contains an Android Activity of interest"
  )
  val module: String,
  @param:ToolArgument(description = "Launch Type") val launchType: Launch,
  @param:ToolArgument(
    description =
      """
    Launch Param.
      If Launch Type is SPECIFIED_ACTIVITY, this will be the full name of the activity.
      If Launch Type is URL, this will be the URL.
    """
  )
  val launchParam: String,
  @param:ToolArgument(description = "Deploy Mode. Specifies whether to run or debug")
  val deployMode: DeployMode = DeployMode.RUN,
)
