package com.google.aiplugin.agents.tools.write

/** The file to write, by its absolute path, and its whole new [text]. */
data class WriteFileToolArgs(val absolutePath: String, val text: String)
