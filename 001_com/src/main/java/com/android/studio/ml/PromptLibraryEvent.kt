package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** Events of the prompt library. */
sealed class PromptLibraryEvent {
  /** The library was saved holding [totalPromptsInLibrary] prompts. */
  data class PromptLibraryUpdate(val totalPromptsInLibrary: Int) : PromptLibraryEvent()

  /** A library prompt was run on a file in [language]. */
  data class PromptLibraryInvoke(val language: MimeType?) : PromptLibraryEvent()
}
