package com.android.studio.ml.bot.parse.resolve

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

object ProjectSearcherUtils {
  /** The first declaration named [name] in the project's Kotlin and Java sources, if any. */
  fun findElement(project: Project, name: String): PsiElement? =
    ProjectSearcher.findElements(project, ModuleManager.getInstance(project).modules.toList(), name).firstOrNull()
}
