package com.google.aiplugin.agents.tools.read

import kotlinx.serialization.Serializable

/**
 * Input model specifying an absolute file path in the filesystem.
 * Used for retrieving file content by path.
 */
@Serializable
data class AbsolutePath(
    /** The absolute filesystem path to access. */
    val absolutePath: String,
)
