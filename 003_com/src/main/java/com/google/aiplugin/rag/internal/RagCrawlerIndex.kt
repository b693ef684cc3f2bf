package com.google.aiplugin.rag.internal

import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.SingleEntryFileBasedIndexExtension
import com.intellij.util.indexing.SingleEntryIndexer

/** The name of the index that crawls the projects' files for the [CrawlerBasedRagIndexer]. */
val CRAWLER_NAME: ID<Int, Boolean> = ID.create("com.google.aiplugin.rag.crawler")

/** Hands each file the RAG index should hold to the current crawler-based indexer, and has the others unindexed. */
class RagCrawlerIndex : SingleEntryFileBasedIndexExtension<Boolean>() {
  override fun getName() = CRAWLER_NAME

  override fun getIndexer() = object : SingleEntryIndexer<Boolean>(false) {
    override fun computeValue(inputData: FileContent): Boolean? {
      val indexer = RagIndexer.getInstance() as? CrawlerBasedRagIndexer ?: return null
      if (!inputData.shouldBeIndexedForRag()) return null.also { inputData.file.unindexIfNecessary() }
      indexer.index(inputData)
      return true
    }
  }
}
