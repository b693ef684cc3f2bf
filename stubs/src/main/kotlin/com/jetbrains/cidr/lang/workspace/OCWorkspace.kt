// Stand-in for the C/C++ language support's language kinds, resolve variants and the point where language kind helpers
// (`cidr.lang.languageKindHelper`) tell a file's language.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguageKind

data class OCVariant(val names: List<String>)

interface OCLanguageKindCalculatorHelper {
  fun getSpecifiedLanguage(project: Project, file: VirtualFile): OCLanguageKind?
  fun getLanguageByExtension(project: Project, name: String): OCLanguageKind?

  companion object {
    const val EP_NAME = "cidr.lang.languageKindHelper"
  }
}
