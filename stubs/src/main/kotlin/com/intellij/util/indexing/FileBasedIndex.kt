// Stand-in for the host's file-based indexes: a single-entry index's value is computed from the file's current content. With the core's FileContent, which lacks its PSI.
package com.intellij.util.indexing

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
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
  fun requestRebuild(id: ID<*, *>) = indexOpenProjects(listOf(indexer(id)))

  /**
   * Computes every index's values from every file of the open projects' content, in the background, as the host does when a
   * project opens: these indexes keep no values between starts, so none is up to date. One indexing runs at a time.
   */
  fun indexOpenProjects(indexers: List<SingleEntryIndexer<*>> = FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList.filterIsInstance<SingleEntryFileBasedIndexExtension<*>>().map { it.getIndexer() }) {
    ApplicationManager.getApplication().executeOnPooledThread {
      synchronized(FileBasedIndex) {
        for (project in ProjectManager.getInstance().openProjects) {
          val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: continue
          VfsUtilCore.iterateChildrenRecursively(root, { !FileTypeRegistry.getInstance().isFileIgnored(it) }) { file ->
            if (!file.isDirectory) FileContentImpl.createByFile(file, project).let { content -> indexers.forEach { it.computeValue(content) } }
            true
          }
        }
      }
    }
  }

  companion object {
    @JvmStatic fun getInstance() = FileBasedIndex()
  }
}
