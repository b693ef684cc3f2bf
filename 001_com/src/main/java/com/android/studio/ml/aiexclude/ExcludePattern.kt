package com.android.studio.ml.aiexclude

/** One `.aiexclude` rule, anchored to the directory of the file that holds it. */
data class ExcludePattern(val directory: String, val pattern: String, val isNegated: Boolean)
