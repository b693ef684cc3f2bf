package com.google.tools.aiplugin.editor.prediction

/** The line edits that turn one text into another, in line order. */
data class EditScript(val edits: List<LineEdit>)
