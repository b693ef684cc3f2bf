package com.android.studio.ml.designer.compose.utils

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod

/**
 * A dependency on an external composable. It records both the {@link PsiClass} of the composable and {@link PsiMethod} of the
 * invocation that caused this dependendency.
 */
data class ComposableDependency(val psiClass: PsiClass, val instantiationMethod: PsiMethod)
