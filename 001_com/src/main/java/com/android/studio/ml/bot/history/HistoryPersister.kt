package com.android.studio.ml.bot.history

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.outputStream
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.time.debounce

/**
 * Provides conversation history persistence.
 *
 * Once the persister is launched in some scope, every change of the history state flow is
 * debounced by [debounceTimeout]. After that long without any changes to the state flow, the
 * history is persisted to the file system.
 *
 * The persisted history can be read back from the [store] path with [readPersistedState].
 *
 * @param store The path to the file containing this series of exchanges.
 * @param loggerTag The tag used for the [Logger].
 * @param serialize The serializer to handle writing [T] types to the [store].
 * @param deserialize The deserializer to handle reading from the [store] in to a list of [T].
 * @param T The type of history elements to be persisted.
 */
internal class HistoryPersister<T>(
  // File the history is written to and read from.
  private val store: Path,
  // Tag for Logger.
  loggerTag: String,
  // Handle serializing provided type [T].
  private val serialize: (List<T>, BufferedOutputStream) -> Unit,
  // Handle deserializing into provided type [T].
  private val deserialize: (BufferedInputStream) -> List<T>
) {
  private val logger = Logger.getInstance(loggerTag)

  companion object {
    // Debounce window timeout; if no changes are made to the state flow for this
    // long, the state is persisted to the file system.
    val debounceTimeout: Duration = Duration.ofSeconds(2)
  }

  /**
   * Launch a flow with the provided [scope] that handles persisting state flow [T] changes after
   * the [debounceTimeout] window.
   */
  @OptIn(FlowPreview::class)
  fun launchPersister(scope: CoroutineScope, state: StateFlow<List<T>>) {
    // StateFlow replays its current value on collection, so the starting history is also written
    // once the timeout passes. Only the last value of a burst of changes is persisted. A throw
    // from persist ends this collection.
    state
      .debounce(debounceTimeout)
      .onEach { history -> persist(history) }
      .launchIn(scope)
  }

  /**
   * Serialize and persist the provided [entries], overwriting the contents of the [store].
   */
  private fun persist(entries: List<T>) {
    // The file is truncated and written again in full.
    logger.debug("Persisting history, ${Instant.now()}")
    // use closes the stream and flushes the buffer even when serialize throws, so a partial write
    // stays in the file.
    store.outputStream().buffered().use { bos -> serialize(entries, bos) }
  }

  /**
   * Read the persisted state of the current conversation stored at [store] into a list of [T].
   * Returns an empty list if the [store] does not exist or is not readable.
   */
  fun readPersistedState(): List<T> {
    // A missing or unreadable file counts as no history, but an existing empty file still goes to
    // deserialize.
    if (!Files.exists(store) || !Files.isReadable(store)) {
      logger.info("No persisted conversation history available")
      return emptyList()
    }
    // Deserialize from buffered stream to expected [T] return type.
    Files.newInputStream(store).buffered().use {
      // The stream is closed before returning, and exceptions from deserialize reach the caller.
      return deserialize(it)
    }
  }
}
