package com.android.studio.ml.util

/** This text cut to [maxLength] characters, the last of a cut text an ellipsis. */
fun String.truncate(maxLength: Int) = if (length <= maxLength) this else take(maxLength - 1) + "\u2026"
