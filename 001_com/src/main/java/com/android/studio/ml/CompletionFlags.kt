package com.android.studio.ml

/** What a [CompletionModel] has switched on; all off by default. */
interface CompletionFlags {
  /** Whether other files of the project are sent along with a completion request. */
  fun isFileContextEnabled(): Boolean = false
}
