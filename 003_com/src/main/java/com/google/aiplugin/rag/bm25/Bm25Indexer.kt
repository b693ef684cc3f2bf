package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.CrawlerBasedRagIndexer
import java.nio.file.Path

/** A crawler-based indexer keeping a Lucene index in [indexDirectory], searched by BM25 through [searchTool]. */
interface Bm25Indexer : CrawlerBasedRagIndexer {
  val indexDirectory: Path
  val searchTool: Bm25SearchTool
}
