package com.android.studio.ml.bot

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The file of the editor the user works in, if one is open. */
fun getCurrentEditorFile(project: Project): VirtualFile? = getTextEditor(project)?.virtualFile

/** The text editor the user works in, if one is open. */
fun getTextEditor(project: Project): Editor? = FileEditorManager.getInstance(project).selectedTextEditor
