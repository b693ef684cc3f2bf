package com.google.aiplugin.rag.embedding

import kotlin.time.Duration

/** A file's embedding as the local vector store keeps it: one row per file id. */
data class EmbeddingData(val fileId: Int, val embedding: EmbeddingVector)

/** The local store of file embeddings; a file that is unindexed stays recoverable until cleanup. */
interface LocalVectorDBClient {
    fun addOrUpdate(embeddings: List<EmbeddingData>)
    fun contains(fileId: Int): Boolean
    fun unindex(fileId: Int)
    fun tryRecover(fileId: Int): Boolean
    fun clearUnindexed()
    fun performPeriodicCleanup()
    val cleanupInterval: Duration
    fun clearAll()
    fun count(): Int
}
