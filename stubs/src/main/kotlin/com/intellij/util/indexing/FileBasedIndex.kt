// Stand-in for the host's file-based indexes: a single-entry index's value is computed from the file's current content. With the core's FileContent, which lacks its PSI.
package com.intellij.util.indexing

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

abstract class FileBasedIndexExtension<K, V> {
  abstract fun getName(): ID<K, V>

  companion object {
    @JvmField val EXTENSION_POINT_NAME = ExtensionPointName<FileBasedIndexExtension<*, *>>("com.intellij.fileBasedIndex")
  }
}

abstract class SingleEntryFileBasedIndexExtension<V> : FileBasedIndexExtension<Int, V>() {
  abstract fun getIndexer(): SingleEntryIndexer<V>
}

/** A file's content as an index reads it; the core's copy lacks its PSI. */
interface FileContent : IndexedFile {
  val content: ByteArray
  val contentAsText: CharSequence
  val psiFile: PsiFile
}

abstract class SingleEntryIndexer<V>(val acceptNullValues: Boolean) {
  abstract fun computeValue(inputData: FileContent): V?
}

open class FileBasedIndex {
  @Suppress("UNCHECKED_CAST")
  private fun <V> indexer(id: ID<*, V>) =
    (FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList.first { it.getName() == id } as SingleEntryFileBasedIndexExtension<V>).getIndexer()

  fun <V> getSingleEntryIndexData(id: ID<Int, V>, file: VirtualFile, project: Project): V? =
    indexer(id).computeValue(FileContentImpl.createByFile(file, project))

  /** Computes the index's values anew, in the background, from every file of the open projects' content. */
  fun requestRebuild(id: ID<*, *>) {
    val indexer = indexer(id)
    ApplicationManager.getApplication().executeOnPooledThread {
      for (project in ProjectManager.getInstance().openProjects) {
        val root = project.basePath?.let { StandardFileSystems.local().findFileByPath(it) } ?: continue
        VfsUtilCore.iterateChildrenRecursively(root, null) { if (!it.isDirectory) indexer.computeValue(FileContentImpl.createByFile(it, project)); true }
      }
    }
  }

  companion object {
    @JvmStatic fun getInstance() = FileBasedIndex()
  }
}
