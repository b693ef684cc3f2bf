package com.android.studio.ml

/** Events of code completion. */
sealed class CompletionEvent {
  /** Whether a completion was asked for by the user or offered while typing. */
  enum class Trigger { AUTOMATIC, USER }
}
