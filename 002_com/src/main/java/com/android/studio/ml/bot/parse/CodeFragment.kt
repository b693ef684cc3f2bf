package com.android.studio.ml.bot.parse

import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory
import org.jetbrains.kotlin.psi.KtFile

/** What a piece of a code block holds: its imports, declarations, or statements outside any declaration. */
enum class CodeFragmentType { IMPORTS, DECLARATIONS, BLOCK }

/** One piece of a code block's [text] in [language]. */
class CodeFragment(val type: CodeFragmentType, val text: String, val language: Language) {
  /** The fragment read as a file of its language in [context]'s project; for imports, that file's import list. */
  fun getPsi(context: PsiElement): PsiElement? {
    val ext = if (language == JavaLanguage.INSTANCE) "java" else "kt"
    val file = PsiFileFactory.getInstance(context.project).createFileFromText("fragment.$ext", language, text) ?: return null
    return if (type != CodeFragmentType.IMPORTS) file else (file as? KtFile)?.importList ?: (file as? com.intellij.psi.PsiJavaFile)?.importList
  }
}
