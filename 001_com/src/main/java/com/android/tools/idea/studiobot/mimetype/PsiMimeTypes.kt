package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.psi.PsiElement

/** `text/` and the lower-case name of the element's file type (`text/kotlin`), plain text for plain text files; null outside a file. */
fun MimeType.Companion.forPsiElement(element: PsiElement): MimeType? {
  val type = element.containingFile?.fileType ?: return null
  return if (type is PlainTextFileType) TEXT else MimeType("text/" + type.name.lowercase())
}
