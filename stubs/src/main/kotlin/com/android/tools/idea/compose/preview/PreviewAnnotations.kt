// Stand-in for the host's preview annotation checks: @Preview by its name, and annotation classes of the same file that carry it.
package com.android.tools.idea.compose.preview

import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.toUElement

fun isPreviewAnnotation(annotation: UAnnotation) = annotation.qualifiedName == "androidx.compose.ui.tooling.preview.Preview"

fun isMultiPreviewAnnotation(annotation: UAnnotation) = (annotation.sourcePsi.containingFile as? KtFile)?.declarations.orEmpty()
  .any { it is KtClass && it.isAnnotation() && it.fqName?.asString() == annotation.qualifiedName &&
    it.annotationEntries.any { e -> (e.toUElement() as? UAnnotation)?.let(::isPreviewAnnotation) == true } }
