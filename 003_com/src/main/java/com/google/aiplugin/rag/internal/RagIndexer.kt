package com.google.aiplugin.rag.internal

import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContent
import kotlinx.coroutines.CoroutineScope

/** Builds and updates the index that code search reads. */
interface RagIndexer {
  /** The version of the index's form; a new one has the index rebuilt. */
  val version: Int

  /** Empties the index and has every file indexed anew. */
  fun requestIndexRebuild()

  /** The index's state as HTML. */
  fun getStatus(): String?

  companion object {
    /** The indexer of the current [IndexerMode], or null when there is none. */
    fun getInstance(): RagIndexer? = service<RagIndexerProvider>().getIndexer()
  }
}

/** An indexer fed one file at a time by the crawler index ([CRAWLER_NAME]). */
interface CrawlerBasedRagIndexer : RagIndexer {
  fun index(fileContent: FileContent)

  fun unindex(fileId: Int)

  fun isIndexed(file: VirtualFile): Boolean
}

/** Creates an indexer whose background work runs in the given scope. */
interface RagIndexerFactory {
  fun createIndexer(scope: CoroutineScope): RagIndexer
}

/** Holds the application's indexer. */
interface RagIndexerProvider {
  fun getIndexer(): RagIndexer?
}
