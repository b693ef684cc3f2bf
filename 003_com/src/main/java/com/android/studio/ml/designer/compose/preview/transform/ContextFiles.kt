package com.android.studio.ml.designer.compose.preview.transform

import com.intellij.openapi.application.readAction
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFunction

/** The file of a preview function, and the other files whose functions it calls. */
class ContextFiles(val primaryFile: PsiFile, val supportingFiles: List<PsiFile>)

/** The files [function] is written in and calls into, as far as its calls resolve. */
suspend fun collectContextFiles(function: KtFunction): ContextFiles = readAction {
  val primaryFile = function.containingFile
  val called = PsiTreeUtil.findChildrenOfType(function, KtCallExpression::class.java)
    .mapNotNull { call -> call.calleeExpression?.references?.firstNotNullOfOrNull { it.resolve() }?.containingFile }
  ContextFiles(primaryFile, called.filter { it != primaryFile }.distinct())
}
