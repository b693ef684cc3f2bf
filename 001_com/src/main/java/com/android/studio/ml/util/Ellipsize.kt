package com.android.studio.ml.util

/** [text] cut to [maxLength] characters and an ellipsis, where it is longer. */
fun ellipsize(text: String, maxLength: Int): String = if (text.length <= maxLength) text else text.take(maxLength) + "…"
