package com.android.studio.ml.bot.action

import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocCommentOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiParameter
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtScript

/** A parameter's type as written, without whitespace; "?" where none is written. */
internal fun getTypeString(param: KtParameter): String = param.typeReference?.text?.filterNot { it.isWhitespace() } ?: "?"

internal fun getTypeString(param: PsiParameter): String = param.typeElement?.text?.filterNot { it.isWhitespace() } ?: "?"

/** The names of the declarations around this one and its own, joined by '.', with a function's parameter types, e.g. `A.foo(Int)`. */
internal fun KtDeclaration.getSignature(): String {
  if (this is KtScript) return ""
  val prefix = PsiTreeUtil.getParentOfType(this, KtDeclaration::class.java, true)?.getSignature()?.let { if (it.isEmpty()) it else "$it." } ?: ""
  return prefix + name + if (this is KtFunction) valueParameters.joinToString(",", "(", ")", transform = KtParameterTypeName) else ""
}

internal fun PsiMember.getSignature(): String =
  (containingClass?.let { it.getSignature() + "." } ?: "") + name + if (this is PsiMethod) parameterList.parameters.joinToString(",", "(", ")", transform = PsiParameterTypeName) else ""

/** The text from the start of the line holding [offset] to it. */
internal fun PsiFile.getIndent(offset: Int): String = text.let { it.substring(it.lastIndexOf('\n', offset - 1) + 1, offset) }

/** The documentation comment of a Kotlin or Java declaration. */
internal fun PsiElement.getComment(): PsiComment? = (this as? KtDeclaration)?.docComment ?: (this as? PsiDocCommentOwner)?.docComment

/** Java members outside a class, which a Java file cannot hold, are read as the body of a class so that they can be matched. */
internal fun PsiElement.fixupFragmentPsi(): PsiElement =
  if (this is PsiJavaFile && classes.none { it.name != null }) JavaPsiFacade.getElementFactory(project).createClassFromText(text, null) else this
