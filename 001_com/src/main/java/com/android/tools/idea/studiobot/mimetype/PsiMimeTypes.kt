package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/** `text/` and the lower-case name of the element's file type (`text/kotlin`), plain text for plain text files; null outside a file. */
fun MimeType.Companion.forPsiElement(element: PsiElement): MimeType? {
  val type = element.containingFile?.fileType ?: return null
  return if (type is PlainTextFileType) TEXT else MimeType("text/" + type.name.lowercase())
}

/** The type of [file]'s PSI, as [forPsiElement] tells it; null for a file without PSI. */
fun MimeType.Companion.forVirtualFile(project: Project, file: VirtualFile): MimeType? =
  runReadAction { PsiManager.getInstance(project).findFile(file) }?.let { forPsiElement(it) }
