package com.android.studio.ml

/** Events of the prompt library. */
sealed class PromptLibraryEvent {
  /** The library was saved holding [totalPromptsInLibrary] prompts. */
  data class PromptLibraryUpdate(val totalPromptsInLibrary: Int) : PromptLibraryEvent()
}
