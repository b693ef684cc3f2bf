package com.google.aiplugin.agents.tools.write

/** The file to delete, by its absolute path. */
data class DeleteFileArgs(val absolutePath: String)
