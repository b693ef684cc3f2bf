package com.android.studio.ml.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** The one module of [project] that passes [moduleFilter]; when several do, the one the user chooses, or null when none does or the user cancels. */
fun selectModule(project: Project, title: String = "Choose a module", moduleFilter: (Module) -> Boolean = { true }): Module? {
  val modules = ModuleManager.getInstance(project).modules.filter(moduleFilter)
  if (modules.size <= 1) return modules.singleOrNull()
  val names = modules.map { it.name }.toTypedArray()
  return modules.getOrNull(Messages.showChooseDialog(project, title, "Select Module", null, names, names.last()))
}
