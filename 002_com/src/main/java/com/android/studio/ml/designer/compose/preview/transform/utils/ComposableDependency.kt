package com.android.studio.ml.designer.compose.preview.transform.utils

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod

/** A dependency of a composable, given by its [psiClass] and an optional [instantiationMethod]. */
data class ComposableDependency(val psiClass: PsiClass, val instantiationMethod: PsiMethod?)
