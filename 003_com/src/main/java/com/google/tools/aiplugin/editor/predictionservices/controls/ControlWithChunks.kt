package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControl

/** An editor [control] and the diff [chunks] it shows. */
data class ControlWithChunks(val control: EditorSuggestionControl, val chunks: List<AnchoredDiffChunk>)
