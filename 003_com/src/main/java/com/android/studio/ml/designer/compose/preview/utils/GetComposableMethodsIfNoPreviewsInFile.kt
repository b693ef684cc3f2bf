package com.android.studio.ml.designer.compose.preview.utils

import com.android.studio.ml.designer.compose.preview.TargetComposable
import com.android.tools.idea.compose.preview.isMultiPreviewAnnotation
import com.android.tools.idea.compose.preview.isPreviewAnnotation
import com.android.tools.idea.kotlin.fqNameMatches
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiRecursiveElementVisitor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.checkDecompiledText
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.toUElement

/**
 * Returns the composable methods in [psiFile] if there are __no__ Compose previews in this file.
 *
 * Returns an empty list if the file contains a preview or if the project is in dumb mode.
 */
@RequiresReadLock
fun getComposableMethodsIfNoPreviewsInFile(project: Project, psiFile: PsiFile): List<TargetComposable> {
    // Annotation resolution below needs indexes, which are unavailable in dumb mode.
    if (DumbService.isDumb(project)) return emptyList()
    val functionsInFile = mutableListOf<KtNamedFunction>()
  psiFile.checkDecompiledText()
  psiFile.accept(object : PsiRecursiveElementVisitor() {
            override fun visitElement(element: PsiElement) {
      // Children are visited before the element itself is added, so nested functions come before
      // their enclosing function in the list.
      super.visitElement(element)
      if (element is KtNamedFunction) {
          functionsInFile.add(element)
      }
            }
        })
    val composableFunctions = mutableListOf<KtNamedFunction>()
    functionsInFile.forEach { function ->
        if (function.annotationEntries.any { anno -> anno.fqNameMatches("androidx.compose.runtime.Composable") }) {
            composableFunctions.add(function)
        }

        // This file has at least one Preview, so we return an empty list.
        if (function.annotationEntries.any {
                // Entries that don't convert to a UAnnotation are treated as not being previews.
                val uAnnotation = it.toUElement() as? UAnnotation ?: return@any false
                isPreviewAnnotation(uAnnotation) || isMultiPreviewAnnotation(uAnnotation)
            }) return emptyList()
    }
    // Functions with a null name are dropped.
    return composableFunctions.mapNotNull { function ->
        function.name?.let { TargetComposable(it, function) }
    }
}
