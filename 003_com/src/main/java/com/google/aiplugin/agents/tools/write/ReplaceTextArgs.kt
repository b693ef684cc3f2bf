package com.google.aiplugin.agents.tools.write

/** The file, by its absolute path, in which [oldText] is replaced by [newText]. */
data class ReplaceTextArgs(val absolutePath: String, val oldText: String, val newText: String)
