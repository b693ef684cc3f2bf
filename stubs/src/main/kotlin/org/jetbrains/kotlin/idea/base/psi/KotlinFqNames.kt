// Stand-in for the Kotlin plug-in's `kotlinFqName`: the qualified name of a Kotlin declaration, Java class or Java class member.
package org.jetbrains.kotlin.idea.base.psi

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMember
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtNamedDeclaration

val PsiElement.kotlinFqName: FqName?
  get() = when (this) {
    is KtNamedDeclaration -> fqName
    is PsiClass -> qualifiedName?.let(::FqName)
    is PsiMember -> containingClass?.qualifiedName?.let { FqName("$it.$name") }
    else -> null
  }
