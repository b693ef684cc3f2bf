/*
 * Wraps a virtual file as a file-category context reference and turns it into a text file
 * attachment marked as added by the user. The path relative to the project becomes the detailed
 * name, and the attachment reuses it as its project-relative path.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.util.KeyedIcon
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Example: base path /p and file /p/app/A.kt give the detailed name /app/A.kt, and a module
 * proj.app in project proj gets the module name app.
 */
class FileReference(
  val file: VirtualFile,
  project: Project?,
  module: Module?,
  icon: KeyedIcon?
) : ContextReference(Category.FILES,
                     file.name,
                     file.path.removePrefix(project?.basePath ?: ""),
                     icon,
                     moduleName = module?.name?.removePrefix("${project?.name ?: ""}."),
                     moduleType = module?.let { ModuleType.get(it) }) {

  override fun toAttachment(): Attachment {
    val path = file.toNioPath()
    // The cast yields null when the icon is not a KeyedIcon.
    return Attachment.TextFile(path = path,
                               attachedByUser = true,
                               projectRelativePath = detailedName,
                               moduleName = moduleName,
                               icon = icon as? KeyedIcon)
  }
}
