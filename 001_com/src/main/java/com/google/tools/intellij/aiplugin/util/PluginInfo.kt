package com.google.tools.intellij.aiplugin.util

import com.google.api.services.cloudcode_pa.v1internal.model.ClientMetadata
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/** The plug-in's identity as the code-assist API is told it. */
object PluginInfoUtil {
  /** The version of the plug-in's build, or `dev` where the build gives none. */
  fun getPluginVersion(): String = PluginInfoUtil::class.java.`package`?.implementationVersion ?: "dev"

  fun buildClientMetadata(): ClientMetadata = ClientMetadata().apply {
    ideType = "INTELLIJ"
    pluginVersion = getPluginVersion()
  }
}

/** The open project the user works in: the one with a selected editor, else the first. */
val currentProject: Project?
  get() = ProjectManager.getInstance().openProjects.let { open ->
    open.firstOrNull { FileEditorManager.getInstance(it).selectedTextEditor != null } ?: open.firstOrNull()
  }
