// Stand-in for the Kotlin plug-in's module helpers: the module of an element, and whether a module is built by Gradle (its folder holds a build script).
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.guessModuleDir
import com.intellij.psi.PsiElement

val PsiElement.module: Module? get() = ModuleUtilCore.findModuleForPsiElement(this)

fun Module.isGradleModule() = listOf("build.gradle", "build.gradle.kts").any { guessModuleDir()?.findChild(it) != null }
