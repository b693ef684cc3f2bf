/*
 * Keeps an on-disk Lucene full-text index of file contents for BM25 retrieval. Each file becomes
 * one or more Lucene documents keyed by the file's integer id, and reindexing a file first deletes
 * that id's documents. Writes go straight to one IndexWriter, while two coroutines on the IO
 * dispatcher commit pending changes on a timer and drain a channel of ids to delete; when those
 * coroutines are inactive, the work moves to pooled threads. A static map of creation traces
 * allows one instance per index directory, and dispose() must run to stop the coroutines, commit,
 * release the writer and free the path.
 */
package com.google.aiplugin.rag.bm25

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.rag.internal.CRAWLER_NAME
import com.google.aiplugin.rag.internal.RagIndexerFactory
import com.google.aiplugin.rag.internal.getFilePathToIndex
import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.lucene.LuceneIndexWriterManagerService
import com.google.aiplugin.rag.processing.FileProcessor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileContent
import com.intellij.util.text.CharSequenceReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import org.HdrHistogram.Histogram
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.IntField
import org.apache.lucene.document.IntPoint
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexNotFoundException
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.similarities.BM25Similarity
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.store.LockObtainFailedException
import org.jetbrains.annotations.VisibleForTesting

/**
 * Kotlin runs property initializers and init blocks in textual order, so the second init block
 * must stay below logger, unindexChannel and the other fields it uses.
 */
internal open class Bm25IndexerImpl(
  private val scope: CoroutineScope,
  private val ioDispatcher: CoroutineDispatcher,
  override val indexDirectory: Path,
  private val indexCommitInterval: Duration,
  override val searchTool: Bm25SearchTool = Bm25SearchTool(),
) : Bm25Indexer, Disposable {
  /**
   * putIfAbsent returns the earlier trace when this path is already taken, so the AssertionError
   * carries the first creator's stack as its cause.
   */
  init {
    val previousTrace = Throwable("Previous Bm25Indexer created here")
    creationTracesByPath.putIfAbsent(indexDirectory, previousTrace)?.let {
      throw AssertionError("Bm25Indexer already created - cannot recreate", /* cause= */ it)
    }
  }

  open val logger = Logger.getInstance(Bm25IndexerImpl::class.java)
  override val version: Int = 3

  private val indexWriter: IndexWriter
  private val releaseIndexWriter: () -> Unit
  private val indexCommitter: Job
  private val unindexCommitter: Job

  // latency histogram in milliseconds
  private val indexingDurationInMillisHistogram =
    Histogram(MAX_MEASURED_LATENCY_MS, /* numberOfSignificantValueDigits= */ 1)
  /**
   * HdrHistogram's Histogram is not thread-safe, so recording in index() and printing in
   * getStatus() both hold this lock.
   */
  private val histogramLock = Any()
  // file ids to be unindexed. Always Int.MAX_VALUE size is allowed
  private val unindexChannel = Channel<Int>(Int.MAX_VALUE)

  /**
   * The commit loop sets this before each commit, so it reports the state seen at the last check
   * rather than the current state.
   */
  @VisibleForTesting
  val hasUncommittedChanges = AtomicBoolean()

  /**
   * Used only by the companion factory. It places the index under the IDE system directory at
   * caches/gemini/bm25 and commits every 30 seconds.
   */
  private constructor(
    scope: CoroutineScope
  ) : this(
    scope,
    Dispatchers.IO,
    PathManager.getSystemDir().resolve("caches").resolve("gemini").resolve("bm25"),
    INDEX_COMMIT_INTERVAL,
  )

  override fun index(fileContent: FileContent) {
    val file = fileContent.file
    // Files without an id are skipped, because every document and every delete is keyed by that
    // id.
    val fileId = file.id() ?: return
    val filePath = getFilePathToIndex(fileContent.file, fileContent.project)

    val startTimestampMs = System.currentTimeMillis()
    // Old documents for this id are removed first, so reindexing replaces content instead of
    // duplicating it. Both changes stay invisible to readers until a commit.
    deleteIndex(fileId)

    // Every indexable text gives one document with the same id and path. Only the id is stored, so
    // search hits can be mapped back to a file.
    indexWriter.addDocuments(
      FileProcessor.getInstance()
        .getIndexableTexts(fileContent)
        .map { indexableText ->
          Document().apply {
            add(IntField("vfile.id", fileId, Field.Store.YES))
            add(TextField("vfile.path", filePath, Field.Store.NO))
            add(TextField("vfile.contents", CharSequenceReader(indexableText)))
          }
        }
        .asIterable()
    )

    val indexingDurationMs = System.currentTimeMillis() - startTimestampMs
    // On the fallback path the change is committed at once on a pooled thread, and the duration is
    // not recorded.
    if (!indexCommitter.isActive) {
      logger.warn("The thread handling indexing is not active. We use pooled thread instead.")
      ApplicationManager.getApplication().executeOnPooledThread { indexWriter.commit() }
      return
    }

    // For example, a 15_000 ms indexing run is recorded as 10_000.
    synchronized(histogramLock) { indexingDurationInMillisHistogram.recordValue(min(indexingDurationMs, MAX_MEASURED_LATENCY_MS)) }
    if (indexingDurationMs > 2_000) {
      logger.info("Took $indexingDurationMs ms to index $filePath")
    }
  }

  override fun unindex(fileId: Int) {
    // Deletion is normally deferred to the unindex loop and becomes visible only after a later
    // commit pass.
    if (!unindexCommitter.isActive) {
      logger.warn("The thread handling unindexing is not active. We use pooled thread instead.")
      ApplicationManager.getApplication().executeOnPooledThread { deleteIndex(fileId) }
      return
    }
    unindexChannel.trySend(fileId)
  }

  private fun deleteIndex(fileId: Int) {
    val docIdQuery = IntField.newExactQuery("vfile.id", fileId)

    indexWriter.deleteDocuments(docIdQuery)
  }

  override fun isIndexed(file: VirtualFile): Boolean {
    val fileId = file.id() ?: return false
    // IntField indexes the id as a point, so this point query matches the same documents as the
    // delete query.
    val query = IntPoint.newExactQuery("vfile.id", fileId)

    // A fresh reader sees only committed data, so a file indexed since the last commit reports
    // false here.
    FSDirectory.open(indexDirectory).use {
      try {
        DirectoryReader.open(it).use { reader ->
          val searcher = IndexSearcher(reader)
          val docs = searcher.search(query, 1)
          // A file split into several texts has several documents, so it also triggers this
          // warning.
          if (docs.totalHits.value != 1L) {
            logger.warn(
              "Searching for virtual file with id $fileId from BM25" +
                " index returns ${docs.totalHits.value} files"
            )
          }
          val score = docs.scoreDocs.firstOrNull() ?: return false
          // The stored id is compared as a final check that the hit belongs to this file.
          return searcher.getFileIdForDoc(score.doc) == fileId
        }
      } catch (e: IndexNotFoundException) {
        logger.warn("BM25 index is not found in $indexDirectory: ${e.message}")
        return false
      }
    }
  }

  override fun dispose() {
    try {
      // The loops are cancelled first, so they no longer touch the writer while it is committed
      // and released. cancel() does not wait for them to finish.
      indexCommitter.cancel()
      unindexCommitter.cancel()
      if (indexWriter.hasUncommittedChanges()) {
        indexWriter.commit()
      }
      releaseIndexWriter()
      // Removing the trace allows a new indexer to be created for this directory.
      creationTracesByPath.remove(indexDirectory)
    } catch (e: IOException) {
      logger.error("Error closing index writer", e)
    }
  }

  override fun requestIndexRebuild() {
    // The on-disk index is emptied and committed right away. The platform is then asked to rebuild
    // the file-based index registered under CRAWLER_NAME.
    indexWriter.deleteAll()
    indexWriter.commit()

    runInEdt {
      try {
        FileBasedIndex.getInstance().requestRebuild(CRAWLER_NAME)
      } catch (e: Exception) {
        // Control-flow and cancellation exceptions are rethrown so that the platform can handle
        // them, and only other failures are logged.
        if (e is ControlFlowException || e is CancellationException) throw e
        logger.warn("Index rebuild failed", e)
      }
    }
  }

  override fun getStatus(): String? {
    val htmlBuilder = StringBuilder()
    htmlBuilder.appendLine("<html><body>")
    // numDocs excludes deleted documents, and it counts documents, not files.
    htmlBuilder.appendLine("<p>Total # of docs: ${indexWriter.docStats.numDocs}</p>")
    synchronized(histogramLock) {
      val distributionInMsByteStream = ByteArrayOutputStream()
      PrintStream(distributionInMsByteStream, /* autoFlush= */ true, StandardCharsets.UTF_8).use {
        // A scale ratio of 1.0 keeps the printed values in milliseconds.
        indexingDurationInMillisHistogram.outputPercentileDistribution(it, 1.0)
      }
      htmlBuilder.appendLine("<p>Indexing time histogram:</p>")
      htmlBuilder.appendLine("<pre>")
      htmlBuilder.appendLine(distributionInMsByteStream.toString(StandardCharsets.UTF_8))
      htmlBuilder.appendLine("</pre>")
    }
    htmlBuilder.appendLine("</body></html>")
    return htmlBuilder.toString()
  }

  init {
    // If the write lock can't be obtained, the write.lock file is deleted and opening is retried.
    if (StudioBotFlags.getInstance().useLucindexForRag()) {
      indexWriter =
        LuceneIndexWriterManagerService.getInstance()
          .getIndexWriter(indexDirectory, createIndexWriterConfig())
      releaseIndexWriter = {
        LuceneIndexWriterManagerService.getInstance().releaseIndexWriter(indexDirectory, indexWriter)
      }
    } else {
      val fsDir = FSDirectory.open(indexDirectory)
      // Where no writer opens, also after the retry, the directory is closed and the exception leaves
      // the constructor.
      indexWriter =
        try {
          try {
            IndexWriter(fsDir, createIndexWriterConfig())
          } catch (e: LockObtainFailedException) {
            logger.warn("Could not obtain lock on index directory: ${e.message}")
            val path = indexDirectory.resolve(IndexWriter.WRITE_LOCK_NAME)
            val deleted = Files.deleteIfExists(path)
            logger.info("Deleting ${IndexWriter.WRITE_LOCK_NAME}, status: $deleted")
            IndexWriter(fsDir, createIndexWriterConfig())
          }
        } catch (e: Throwable) {
          fsDir.close()
          throw e
        }
      releaseIndexWriter = {
        indexWriter.close()
        fsDir.close()
      }
    }

    // Periodically commits pending index changes, and processes unindex requests in the background.
    indexCommitter =
      scope.launch(ioDispatcher) {
        // The first pass commits immediately, and each later pass waits indexCommitInterval, so
        // changes reach disk within about one interval.
        while (isActive) {
          val needsToCommit = indexWriter.hasUncommittedChanges()
          hasUncommittedChanges.set(needsToCommit)
          if (needsToCommit) {
            indexWriter.commit()
          }
          delay(indexCommitInterval)
        }
      }
    unindexCommitter =
      scope.launch(ioDispatcher) {
        while (isActive) {
          try {
            // receive() suspends until an id arrives, and it is also where cancellation stops this
            // loop.
            val fileIdToUnindex = unindexChannel.receive()
            deleteIndex(fileIdToUnindex)
          } catch (e: ClosedReceiveChannelException) {
            logger.warn("Unindex channel closed", e)
            break
          }
        }
      }
  }

  companion object : RagIndexerFactory {
    private val INDEX_COMMIT_INTERVAL = 30.seconds
    // Indexing durations above this are recorded as this value.
    private const val MAX_MEASURED_LATENCY_MS = 10_000L
    /**
     * Matches the instance property version.
     */
    const val VERSION = 3

    // Creation stack traces by index directory, to detect a second indexer on the same path.
    private val creationTracesByPath = ConcurrentHashMap<Path, Throwable>()

    /**
     * Each call builds a new instance on the default path, so a second call made before the first
     * instance is disposed throws the AssertionError from the first init block.
     */
    override fun createIndexer(scope: CoroutineScope): Bm25IndexerImpl = Bm25IndexerImpl(scope)

    /**
     * This needs vfile.id to be stored, which index() does with Field.Store.YES.
     */
    internal fun IndexSearcher.getFileIdForDoc(docId: Int): Int =
      storedFields().document(docId).getField("vfile.id").numericValue().toInt()
  }

  /**
   * A new config is built on each call because Lucene allows an IndexWriterConfig to be used by
   * only one IndexWriter, and the lock-retry path opens a second writer. CREATE_OR_APPEND reuses
   * an existing index or creates an empty one.
   */
  private fun createIndexWriterConfig(): IndexWriterConfig {
    return IndexWriterConfig(CodeAnalyzer()).apply {
        setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND)
        setSimilarity(BM25Similarity())
      }
  }
}
