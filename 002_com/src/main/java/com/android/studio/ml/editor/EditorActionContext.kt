package com.android.studio.ml.editor

/** Inputs to an editor action. */
data class EditorActionContext(val userQuery: String?, val fileContexts: List<FileContext>)
