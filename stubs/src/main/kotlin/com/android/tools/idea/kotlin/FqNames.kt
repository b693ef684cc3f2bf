// Stand-in for the host's Kotlin name check: whether an annotation entry names a class, by the UAST stand-in's reading of its name.
package com.android.tools.idea.kotlin

import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.toUElement

fun KtAnnotationEntry.fqNameMatches(fqName: String) = (toUElement() as? UAnnotation)?.qualifiedName == fqName
