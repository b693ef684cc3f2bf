// Stand-in for the host's file-based indexes: a single-entry index's value is computed from the file's current content.
package com.intellij.util.indexing

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileBasedIndexExtension<K, V> {
  abstract fun getName(): ID<K, V>

  companion object {
    @JvmField val EXTENSION_POINT_NAME = ExtensionPointName<FileBasedIndexExtension<*, *>>("com.intellij.fileBasedIndex")
  }
}

abstract class SingleEntryFileBasedIndexExtension<V> : FileBasedIndexExtension<Int, V>() {
  abstract fun getIndexer(): SingleEntryIndexer<V>
}

abstract class SingleEntryIndexer<V>(val acceptNullValues: Boolean) {
  abstract fun computeValue(inputData: FileContent): V?
}

open class FileBasedIndex {
  @Suppress("UNCHECKED_CAST")
  fun <V> getSingleEntryIndexData(id: ID<Int, V>, file: VirtualFile, project: Project): V? =
    (FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList.first { it.getName() == id } as SingleEntryFileBasedIndexExtension<V>)
      .getIndexer().computeValue(FileContentImpl.createByFile(file, project))

  companion object {
    @JvmStatic fun getInstance() = FileBasedIndex()
  }
}
