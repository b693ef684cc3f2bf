package com.android.studio.ml.bot.ui.timeline

/** Whether a text pane offers "Add to Prompt Library" ([enabled]), and what adds the selected text ([onAdd]) or the whole text ([onAddWithoutSelection]). */
class AddToPromptLibraryActionContext(
  val enabled: Boolean = false,
  val onAdd: (String) -> Unit = {},
  val onAddWithoutSelection: () -> Unit = {},
)
