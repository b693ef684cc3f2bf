package com.android.studio.ml.bot.parse

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtModifierListOwner
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtPsiUtil
import org.jetbrains.kotlin.psi.KtReferenceExpression

/** How far a declaration can be seen, widest first. */
enum class Visibility { PUBLIC, INTERNAL, PROTECTED, PRIVATE }

private fun PsiElement.ownVisibility(): Visibility? = when (this) {
  is KtModifierListOwner -> when {
    hasModifier(KtTokens.PRIVATE_KEYWORD) || (this is KtDeclaration && KtPsiUtil.isLocal(this)) -> Visibility.PRIVATE
    hasModifier(KtTokens.PROTECTED_KEYWORD) -> Visibility.PROTECTED
    hasModifier(KtTokens.INTERNAL_KEYWORD) -> Visibility.INTERNAL
    else -> Visibility.PUBLIC
  }
  is PsiModifierListOwner -> when {
    hasModifierProperty(PsiModifier.PUBLIC) -> Visibility.PUBLIC
    hasModifierProperty(PsiModifier.PRIVATE) -> Visibility.PRIVATE
    hasModifierProperty(PsiModifier.PROTECTED) -> Visibility.PROTECTED
    else -> Visibility.INTERNAL
  }
  else -> null
}

/** The narrowest visibility of this declaration and the declarations around it. */
fun PsiElement.getEffectiveVisibility(): Visibility =
  generateSequence(this) { it.parent.takeUnless { p -> p is PsiClassOwner } }.mapNotNull { it.ownVisibility() }.maxOrNull() ?: Visibility.PUBLIC

fun PsiElement.getFqName(): String? = when (this) {
  is KtNamedDeclaration -> fqName?.asString()
  is PsiClass -> qualifiedName
  is PsiMember -> containingClass?.qualifiedName?.let { "$it.$name" }
  else -> null
}

/** The package of this file, or of the file this element is in. */
fun PsiElement.getPackageName(): String? = ((this as? PsiClassOwner) ?: containingFile as? PsiClassOwner)?.packageName

val PsiElement.packageName: String? @JvmName("packageNameOf") get() = getPackageName()

fun PsiElement.isExtensionDeclaration(): Boolean = (this as? KtCallableDeclaration)?.receiverTypeReference != null

fun PsiElement.isAnnotationDeclaration(): Boolean = (this as? KtClass)?.isAnnotation() == true || (this as? PsiClass)?.isAnnotationType == true

/** Whether [element], a function or a class's constructors, can take [count] arguments; anything else can. */
fun areArgumentsCompatible(count: Int, element: PsiElement): Boolean = when (element) {
  is KtFunction -> element.valueParameters.let { ps -> count >= ps.count { !it.hasDefaultValue() && !it.isVarArg } && (count <= ps.size || ps.any { it.isVarArg }) }
  is KtClass -> (listOfNotNull(element.primaryConstructor) + element.secondaryConstructors).let { cs -> if (cs.isEmpty()) count == 0 else cs.any { areArgumentsCompatible(count, it) } }
  is PsiMethod -> element.parameterList.parametersCount.let { count == it || (element.isVarArgs && count >= it - 1) }
  is PsiClass -> element.constructors.let { cs -> if (cs.isEmpty()) count == 0 else cs.any { areArgumentsCompatible(count, it) } }
  else -> true
}

/** Whether this reference names the type of an annotation. */
fun KtReferenceExpression.isKotlinAnnotationReference(): Boolean =
  PsiTreeUtil.getParentOfType(this, KtAnnotationEntry::class.java)?.typeReference?.let { PsiTreeUtil.isAncestor(it, this, false) } == true

/** The package part of a qualified name: its segments before the first capitalised one, or all but the last. */
fun packagePrefix(name: String): String {
  val parts = name.substringBefore('<').split('.')
  val cls = parts.indexOfFirst { it.firstOrNull()?.isUpperCase() == true }
  return parts.take(if (cls >= 0) cls else parts.size - 1).joinToString(".")
}

fun String.removePackageDeclarations(): String = replace(Regex("""(?m)^[ \t]*package[ \t]+[\w.`]+[ \t]*;?[ \t]*\R?"""), "")

/** What this reference resolves to, or null where it resolves to nothing or cannot be resolved here. */
fun PsiReference.tryResolve(): PsiElement? = try { resolve() } catch (e: ProcessCanceledException) { throw e } catch (e: Exception) { null }

fun String.withoutWhitespace(): String = filterNot { it.isWhitespace() }
