/*
 * Holds the error status strings shared by the read_file tool's result description and its
 * handler's responses.
 */
@file:JvmName("ReadFileToolKt")

package com.google.aiplugin.agents.tools.read

internal const val FILE_BLOCKED_BY_AIEXCLUDE = "file blocked by aiexclude"

internal const val FILE_BLOCKED_BY_GITIGNORE = "file blocked by gitignore"

internal const val COULD_NOT_GET_DOCUMENT = "could not get document"

internal const val FILE_NOT_IN_PROJECT = "file not in project"

internal const val FILE_NOT_FOUND = "file not found"
