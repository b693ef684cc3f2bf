package com.android.studio.ml.journeys

import com.android.tools.idea.common.editor.SplitEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * File editor to house a text editor portion for the journeys xml and a Compose based file
 * preview editor portion.
 */
class JourneysSplitEditor(
  project: Project,
  file: VirtualFile,
) : SplitEditor<JourneysEditor>(
  TextEditorProvider.getInstance().createEditor(project, file) as TextEditor,
  JourneysEditor(project, file),
  "Journeys File Editor", // name
  TextEditorWithPreview.Layout.SHOW_PREVIEW
)
