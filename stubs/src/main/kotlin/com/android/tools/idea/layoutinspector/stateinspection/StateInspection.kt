// Stand-in for the host's layout inspector state reads: the console of a composable's state reads (each with its stack trace),
// the composable it inspects, kept on the console's editor, and the point giving that console its filters. No device feeds it here.
package com.android.tools.idea.layoutinspector.stateinspection

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key

/** The composable whose state reads the console shows, and its file. */
class ComposableInspectedData(val composable: String, val fileName: String)

val LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY = Key.create<ComposableInspectedData>("layout.inspector.composable.inspected")

/** A link of the state-read console that explains a state read with AI. */
interface LayoutInspectorExplainWithAIHyperLinkInfo

interface StateInspectionConsoleFilterProvider {
  fun create(editor: EditorEx): Filter

  companion object {
    val EP_NAME = ExtensionPointName.create<StateInspectionConsoleFilterProvider>("com.android.tools.idea.layoutinspector.stateInspectionConsoleFilterProvider")
  }
}
