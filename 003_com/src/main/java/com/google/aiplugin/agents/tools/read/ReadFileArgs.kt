package com.google.aiplugin.agents.tools.read

/** The file to read, by its absolute path. */
data class ReadFileArgs(val absolutePath: String)
