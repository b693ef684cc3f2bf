package com.android.studio.ml.bot

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** The module of [file], or every module of [project] when the file is in none. */
fun getCurrentModules(project: Project, file: PsiFile?): List<Module> =
  listOfNotNull(file?.let(ModuleUtilCore::findModuleForPsiElement)).ifEmpty { ModuleManager.getInstance(project).modules.toList() }
