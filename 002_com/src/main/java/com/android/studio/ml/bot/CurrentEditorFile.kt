package com.android.studio.ml.bot

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The file of the editor selected in [project], or null. */
fun getCurrentEditorFile(project: Project): VirtualFile? = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
