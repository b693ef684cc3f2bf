// Stand-in for the Kotlin plug-in's references of names, calls and indexing: with no code analysis in the core, they resolve to nothing.
package org.jetbrains.kotlin.idea.references

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.ResolveResult
import com.intellij.psi.impl.source.resolve.ResolveCache
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KotlinReferenceProvidersService
import org.jetbrains.kotlin.psi.KtArrayAccessExpression
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtImportAlias
import org.jetbrains.kotlin.psi.KtSimpleNameExpression

private val NONE = ResolveCache.PolyVariantResolver<KtReference> { _, _ -> ResolveResult.EMPTY_ARRAY }

class NameReferences : KotlinReferenceProvidersService() {
  override fun getReferences(psiElement: PsiElement): Array<PsiReference> = when (psiElement) {
    is KtSimpleNameExpression -> arrayOf(NameReference(psiElement))
    is KtCallExpression -> arrayOf(object : KtInvokeFunctionReference(psiElement) {
      override val resolver = NONE
      // No names are given here, where the plug-in's call and indexing references name the invoke
      // operator and the get or set operators.
      override val resolvesByNames = emptyList<Name>()
    })
    is KtArrayAccessExpression -> arrayOf(object : KtArrayAccessReference(psiElement) {
      override val resolver = NONE
      override val resolvesByNames = emptyList<Name>()
    })
    else -> PsiReference.EMPTY_ARRAY
  }

  private class NameReference(expression: KtSimpleNameExpression) : KtSimpleNameReference(expression) {
    override fun getCanonicalText() = expression.getReferencedName()
    override fun isReferenceToViaExtension(element: PsiElement) = false
    override fun getImportAlias(): KtImportAlias? = null
    override val resolver = NONE
    override val resolvesByNames: Collection<Name> get() = listOf(expression.getReferencedNameAsName())
  }
}
