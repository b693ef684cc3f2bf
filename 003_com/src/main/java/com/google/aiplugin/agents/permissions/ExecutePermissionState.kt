package com.google.aiplugin.agents.permissions

import java.io.File

/** Commands allowed with the arguments they must be given, and commands never allowed. */
data class ExecutePermissionState(
  val allowedPathsAndArgs: List<Pair<File, List<String>>> = emptyList(),
  val disallowedPaths: List<File> = emptyList(),
) : PermissionState()
