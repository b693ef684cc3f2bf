// Stand-in for UAST: a Kotlin annotation entry as an annotation whose name comes from how it is written and the file's imports (nothing is resolved).
package org.jetbrains.uast

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtAnnotationEntry

interface UElement {
  val sourcePsi: PsiElement
}

class UAnnotation(override val sourcePsi: KtAnnotationEntry) : UElement {
  /** An import of the name or its alias, else the name as written when qualified, else the name in the file's package. */
  val qualifiedName: String?
    get() {
      val name = sourcePsi.typeReference?.text?.substringBefore('(') ?: return null
      val file = sourcePsi.containingKtFile
      file.importDirectives.firstOrNull { (it.aliasName ?: it.importedFqName?.shortName()?.asString()) == name }?.importedFqName?.let { return it.asString() }
      return if ('.' in name || file.packageFqName.isRoot) name else "${file.packageFqName}.$name"
    }
}

fun PsiElement?.toUElement(): UElement? = (this as? KtAnnotationEntry)?.let(::UAnnotation)
