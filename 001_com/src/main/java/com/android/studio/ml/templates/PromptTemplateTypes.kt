package com.android.studio.ml.templates

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Where a prompt template is kept: for the whole IDE, or for one project. */
enum class PromptTemplateScheme { IDE, Project }

/** Why a prompt template cannot be saved. */
enum class ValidationError { EmptyName, NameTooLong, DuplicateName, EmptyPrompt }

/** The editor a template's macros read from, with its file and that file's type. */
data class PromptBuildingContext(
  val project: Project,
  val editor: Editor,
  val mimeType: MimeType,
  val virtualFile: VirtualFile,
)
