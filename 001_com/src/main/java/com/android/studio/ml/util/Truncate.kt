package com.android.studio.ml.util

/** The text cut to [maxLength] characters, the last of them [ellipsis], where it is longer. */
fun String.truncate(maxLength: Int, ellipsis: Char = '\u2026'): String =
  if (length <= maxLength) this else take(maxLength - 1) + ellipsis
