// Stand-in for the Kotlin plug-in's Gradle helper: the build script in a module's folder.
package org.jetbrains.kotlin.idea.gradleCodeInsightCommon

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.guessModuleDir
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

fun Module.getBuildScriptPsiFile(): PsiFile? =
  listOf("build.gradle.kts", "build.gradle").firstNotNullOfOrNull { guessModuleDir()?.findChild(it) }?.let { PsiManager.getInstance(project).findFile(it) }
