package com.google.aiplugin.rag.internal

import com.google.aiplugin.rag.bm25.Bm25IndexerImpl
import com.google.aiplugin.rag.embedding.EmbeddingIndexerImpl
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.StackOverflowPreventedException
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting
import kotlin.jvm.JvmOverloads

/**
 * Resolves and disposes of the [RagIndexer] for the currently active [IndexerMode].
 *
 * The indexer is created lazily on the first call to [getIndexer] using the factory chosen by
 * [factorySelector], and is created within [coroutineScope].
 */
@VisibleForTesting
class RagIndexerProviderImpl
@JvmOverloads
constructor(
  private val coroutineScope: CoroutineScope,
  private val factorySelector: () -> RagIndexerFactory? = ::selectFactory,
) : RagIndexerProvider, Disposable.Default {
  private val logger = Logger.getInstance(RagIndexerProviderImpl::class.java)

  /** Indexer state that is lazily initialized. */
  @Volatile
  private var indexerState: IndexerState = IndexerState.NotReady

  // Guards the initialization of `indexerState`
  private val indexerStateLock = Any()

  private fun clearState() {
    synchronized(indexerStateLock) {
      when (val state = indexerState) {
        is IndexerState.Ready -> {
          if (state.indexer is Disposable) {
            Disposer.dispose(state.indexer)
          }
          // NotReady and UnderConstruction are left untouched, so a build in progress is not
          // reset.
          indexerState = IndexerState.NotReady
        }
        else -> {}
      }
    }
  }

  private sealed class IndexerState {
    data object NotReady : IndexerState()

    data object UnderConstruction : IndexerState()

    data class Ready(val indexer: RagIndexer?) : IndexerState()
  }

  /**
   * Gets the [RagIndexer] instance used to build, update, and query the RAG index.
   *
   * Returns null if the RAG index is not enabled or the indexer could not be created.
   */
  override fun getIndexer(): RagIndexer? {
    (indexerState as? IndexerState.Ready)?.apply {
      // Lock-free fast path over the volatile field. Ready is only written after the rebuild
      // check, so this never returns an indexer that check has not yet seen.
      return this.indexer
    }

    // Fall back to a slower blocking path to avoid
    // race conditions when initializing the indexer.
    synchronized(indexerStateLock) {
      return when (val state = indexerState) {
        is IndexerState.Ready -> state.indexer
        IndexerState.UnderConstruction -> {
          // Only reachable by re-entry on the thread that holds the lock, from inside
          // createIndexer or rebuildIndexerIfNecessary; other threads wait on the lock. Throwing
          // stops a second build and recursion.
          throw StackOverflowPreventedException(
            "Tried to access RagIndexer.getInstance() while RagIndexer under construction"
          )
        }
        IndexerState.NotReady -> {
          // Set before building so a re-entrant call hits the UnderConstruction branch instead of
          // building a second indexer.
          indexerState = IndexerState.UnderConstruction
          var indexer: RagIndexer? = null
          try {
            indexer = createIndexer()
            (indexer as? Disposable)?.let { Disposer.register(this, it) }

            // Instead of immediately marking the indexer as ready,
            // ensure that the indexer will be rebuilt if necessary.
            // This guarantees that when we return the indexer, it is in a valid ready state.
            rebuildIndexerIfNecessary(indexer)

            // Now that `rebuildIndexerIfNecessary` has run, mark the indexer as ready.
            indexerState = IndexerState.Ready(indexer)
            indexer
          } catch (e: Throwable) {
            (indexer as? Disposable)?.let { Disposer.dispose(it) }
            indexerState = IndexerState.NotReady
            throw e
          }
        }
      }
    }
  }

  private fun createIndexer(): RagIndexer? {
    val factory = factorySelector()
    logger.info("Selected RagIndexer: $factory")
    return try {
      factory?.createIndexer(coroutineScope)
    } catch (e: Exception) {
      // These are rethrown. Any other failure yields null, which is cached as Ready(null), so
      // creation is not retried until clearState.
      if (e is ControlFlowException || e is StackOverflowPreventedException) {
        throw e
      }
      logger.warn("Factory $factory could not create a RagIndexer", e)
      null
    }
  }

  private fun rebuildIndexerIfNecessary(indexer: RagIndexer?) {
    try {
      // For example "pkg.SomeIndexer/v2". A null indexer gives a null key, so moving to or from no
      // indexer also counts as a change.
      val currentKey = indexer?.let { "${it::class.qualifiedName}/v${it.version}" }
      val previousKey = PropertiesComponent.getInstance().getValue(LAST_INDEXER_KEY_PROPERTY)

      if (previousKey != currentKey) {
        logger.info(
          "RagIndexer changed from $previousKey to $currentKey - requesting rebuild"
        )
        indexer?.requestIndexRebuild()
        // Not reached if requestIndexRebuild throws, so the next initialization sees the old key
        // and requests the rebuild again.
        PropertiesComponent.getInstance().setValue(LAST_INDEXER_KEY_PROPERTY, currentKey)
      }
    } catch (e: Exception) {
      if (e is ControlFlowException || e is StackOverflowPreventedException) {
        throw e
      }
      logger.warn("Could not rebuild indexer $indexer", e)
    }
  }

  companion object {
    // We store which indexer builds the current index in a PropertiesComponent
    // so that we can trigger a rebuild if the indexer implementation or version changes.
    private const val LAST_INDEXER_KEY_PROPERTY =
      "com.google.aiplugin.rag.indexer.implementation"

    /**
     * Does nothing if the service was never created, so it does not create one.
     */
    @TestOnly
    fun clearState() {
      (ApplicationManager.getApplication()?.getServiceIfCreated(RagIndexerProvider::class.java) as? RagIndexerProviderImpl)?.clearState()
    }

    private fun selectFactory(): RagIndexerFactory? {
      return when (IndexerModeProvider.getCurrentMode()) {
        IndexerMode.BM25 -> Bm25IndexerImpl
        IndexerMode.EMBEDDING -> EmbeddingIndexerImpl
        IndexerMode.NONE -> null
      }
    }
  }
}
