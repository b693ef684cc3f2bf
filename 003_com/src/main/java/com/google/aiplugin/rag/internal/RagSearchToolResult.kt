package com.google.aiplugin.rag.internal

/** What code search answers: the paths of the files found, best first. */
data class RagSearchToolResult(val paths: List<String>)
