package com.android.studio.ml.bot.parse.resolve

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** Looks up what a simple name declares in the project. */
object ProjectSearcherUtils {
  /** The first declaration of [name] in the Kotlin and Java sources of the project's modules, or null. */
  fun findElement(project: Project, name: String): PsiElement? =
    ProjectSearcher.findElements(project, ModuleManager.getInstance(project).modules.toList(), name).firstOrNull()
}
