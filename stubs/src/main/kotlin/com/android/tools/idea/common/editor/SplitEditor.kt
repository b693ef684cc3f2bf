// Stand-in for the host's split editor: a text editor beside its preview editor.
package com.android.tools.idea.common.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorWithPreview

open class SplitEditor<P : FileEditor>(textEditor: TextEditor, val preview: P, editorName: String, defaultLayout: Layout) :
  TextEditorWithPreview(textEditor, preview, editorName, defaultLayout)
