package com.google.aiplugin.agents.tools.read

/** The URL to read. */
data class ReadUrlArgs(val url: String)
