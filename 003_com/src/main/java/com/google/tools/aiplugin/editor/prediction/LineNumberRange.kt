package com.google.tools.aiplugin.editor.prediction

/** [lineCount] lines starting at the 0-based line [startLine]. */
data class LineNumberRange(val startLine: Int, val lineCount: Int)
