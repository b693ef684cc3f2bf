package com.google.aiplugin.rag.embedding

import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagIndexerFactory
import kotlinx.coroutines.CoroutineScope

/** The factory of an index of embedding vectors. No embedding model is available to it, so it creates no indexer. */
object EmbeddingIndexerImpl : RagIndexerFactory {
  override fun createIndexer(scope: CoroutineScope): RagIndexer = throw UnsupportedOperationException("No embedding model is available")
}
