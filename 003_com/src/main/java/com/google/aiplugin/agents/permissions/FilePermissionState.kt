package com.google.aiplugin.agents.permissions

import java.io.File

/** Folders whose files are allowed and folders whose files are denied; a `*` entry stands for all. */
data class FilePermissionState(
  val included: List<File> = emptyList(),
  val excluded: List<File> = emptyList(),
) : PermissionState()
