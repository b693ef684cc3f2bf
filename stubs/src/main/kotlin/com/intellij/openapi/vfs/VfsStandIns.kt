// Stand-in for the host's VirtualFile extensions: the file's document and its NIO path.
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Path

fun VirtualFile.findDocument(): Document? = FileDocumentManager.getInstance().getDocument(this)

fun VirtualFile.toNioPathOrNull(): Path? = fileSystem.getNioPath(this)
