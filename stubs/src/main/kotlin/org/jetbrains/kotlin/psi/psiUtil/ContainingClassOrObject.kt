// Stand-in for the Kotlin plug-in's `getContainingClassOrObject`: the class or object a declaration is a member of.
package org.jetbrains.kotlin.psi.psiUtil

import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration

fun KtDeclaration.getContainingClassOrObject(): KtClassOrObject? = containingClassOrObject
