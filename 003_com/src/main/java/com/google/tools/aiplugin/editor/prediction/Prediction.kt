package com.google.tools.aiplugin.editor.prediction

import java.nio.file.Path

/** A predicted edit: the [diff] to apply to the file at [path], its [reason] and its edit script [es]. */
data class Prediction(val path: Path, val diff: Diff, val reason: String, val es: EditScript)
