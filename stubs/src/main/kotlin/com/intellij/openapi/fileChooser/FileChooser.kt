// Stand-in for the platform's file chooser: a Swing file dialog for what a descriptor allows.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** What a file chooser offers: files and/or folders, one or several, files with [extensions] only where given. */
class FileChooserDescriptor(
  val chooseFiles: Boolean, val chooseFolders: Boolean, val chooseJars: Boolean, val chooseJarsAsFiles: Boolean,
  val chooseJarContents: Boolean, val chooseMultiple: Boolean,
) {
  var extensions: List<String> = emptyList()
    private set

  fun withExtensionFilter(vararg extensions: String) = apply { this.extensions = extensions.toList() }
}

object FileChooser {
  /** The files the user chose in a dialog opened at [toSelect] (else the project's folder); none when cancelled. */
  @JvmStatic fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> {
    val chooser = JFileChooser(toSelect?.path ?: project?.basePath).apply {
      isMultiSelectionEnabled = descriptor.chooseMultiple
      fileSelectionMode = when {
        descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
        descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
        else -> JFileChooser.FILES_ONLY
      }
      if (descriptor.extensions.isNotEmpty()) fileFilter = FileNameExtensionFilter(descriptor.extensions.joinToString(), *descriptor.extensions.toTypedArray())
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyArray()
    val files = if (descriptor.chooseMultiple) chooser.selectedFiles.toList() else listOf(chooser.selectedFile)
    return files.mapNotNull { LocalFileSystem.getInstance().refreshAndFindFileByPath(it.path) }.toTypedArray()
  }
}
