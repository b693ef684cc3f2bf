package com.android.studio.ml.bot

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.jps.model.java.JpsModuleSourceRootType

/** The module of [file], or every module of [project] when the file is in none. */
fun getCurrentModules(project: Project, file: PsiFile?): List<Module> =
  listOfNotNull(file?.let(ModuleUtilCore::findModuleForPsiElement)).ifEmpty { ModuleManager.getInstance(project).modules.toList() }

/** The one module of [getCurrentModules] that passes [filter], or null when none or several do. */
fun getCurrentModule(project: Project, file: PsiFile?, filter: (Module) -> Boolean): Module? =
  getCurrentModules(project, file).filter(filter).singleOrNull()

/** Passes a module that has source roots of one of the [types]. */
fun getModuleFilter(types: List<JpsModuleSourceRootType<*>>): (Module) -> Boolean =
  { module -> types.any { ModuleRootManager.getInstance(module).getSourceRoots(it).isNotEmpty() } }

/** The file of the selected editor. */
fun getCurrentEditorPsiFile(project: Project): PsiFile? =
  FileEditorManager.getInstance(project).selectedTextEditor?.let { PsiDocumentManager.getInstance(project).getPsiFile(it.document) }

fun VirtualFile.getPsiDirectory(project: Project): PsiDirectory? = PsiManager.getInstance(project).findDirectory(this)
