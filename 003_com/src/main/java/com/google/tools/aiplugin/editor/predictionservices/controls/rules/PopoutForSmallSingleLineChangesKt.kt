/*
 * Looks up the file that backs an editor.
 */
@file:JvmName("PopoutForSmallSingleLineChangesKt")

package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

/**
 * Falls back to the document's file when virtualFile is null, and throws IllegalArgumentException
 * if both are null.
 */
internal fun Editor.safeVirtualFile(): VirtualFile =
  requireNotNull(virtualFile ?: FileDocumentManager.getInstance().getFile(document))
