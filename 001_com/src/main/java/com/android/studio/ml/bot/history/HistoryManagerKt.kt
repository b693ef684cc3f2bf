/*
 * Builds disk-backed conversation buffers and defines the binary format they use.
 * newPersistedBuffer loads the stored history through a HistoryPersister, seeds a
 * ConversationBuffer with it and then launches persistence of the buffer's state in the given
 * scope. Conversations are stored as length-delimited BotHistoryEntry protos. Reading closes a
 * truncated tail with an end-of-message chunk and falls back to an empty history on read or parse
 * errors.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.proto.BotHistoryEntry
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
fun newPersistedBuffer(
  maxConversations: Int,
  historyStore: Path,
  scope: CoroutineScope,
  loggerClass: Class<*>,
): ConversationBuffer {
    val logger = Logger.getInstance(loggerClass)
    val historyPersister = HistoryPersister(historyStore, HISTORY_NAME,
                                            ::serializeConversations) { input ->
        deserializeConversations(input, logger) }
    // Loading happens before launchPersister, so the buffer starts from the stored history before
    // any writes are launched.
    val history = historyPersister.readPersistedState()
    val buffer = ConversationBuffer(maxConversations, history)
    historyPersister.launchPersister(scope, buffer.state)
    return buffer
}

/**
 * Locale.US keeps the lowercasing independent of the user's locale, so Chat always becomes "chat"
 * and Agent "agent".
 */
private fun ResponseMode.getIdentifier() = name.lowercase(Locale.US)

// Chat keeps using the pre-Gemini history file as long as it is still readable.
@VisibleForTesting
fun historyPathByResponseMode(responseMode: ResponseMode): Path {
    val geminiSystemHistoryPath =
        PathManager.getSystemDir()
            .resolve("caches")
            .resolve("$GEMINI_HISTORY_FILENAME_PREFIX${responseMode.getIdentifier()}-$HISTORY_FILE_SUFFIX")
    // For example, Agent maps to caches/gemini-agent-history.bin, and Chat maps to
    // caches/studio-bot-history.bin when that file is readable, otherwise to
    // caches/gemini-chat-history.bin.
    return when (responseMode) {
        ResponseMode.Chat -> {
            val preGeminiSystemHistoryPath = PathManager.getSystemDir().resolve("caches").resolve(PRE_GEMINI_HISTORY_FILENAME)
            if(Files.isReadable(preGeminiSystemHistoryPath)) preGeminiSystemHistoryPath
            else geminiSystemHistoryPath
        }
        ResponseMode.Agent -> geminiSystemHistoryPath
    }
}

@VisibleForTesting
fun serializeConversations(
    entries: List<SmlConversation>,
    output: BufferedOutputStream,
) {
  // Entries whose proto conversion yields null are skipped rather than written.
  entries.mapNotNull { it.toProto() }.forEach { it.writeDelimitedTo(output) }
}

@VisibleForTesting
fun deserializeConversations(input: BufferedInputStream, logger: Logger?): List<SmlConversation> {
  val entries = mutableListOf<BotHistoryEntry>()
  try {
    // Reads one delimited entry at a time until the stream reports no more available bytes.
    while (input.available() > 0) {
      entries.add(BotHistoryEntry.parseDelimitedFrom(input))
    }
  } catch (e: IOException) {
    logger?.warn("Unexpected error reading persisted conversation history", e)
    // A read failure discards every entry parsed so far rather than returning a partial history.
    return listOf()
  }

  if (entries.isEmpty()) {
    logger?.info("Persisted conversation history is empty")
    return listOf()
  }

  // If the history ends mid-response, a synthetic end-of-message chunk is appended so the trailing
  // response is terminated.
  if (entries.lastOrNull()?.kind != BotHistoryEntry.EntryKind.END_OF_MESSAGE) {
    BotHistoryProto.makeChunkProto(SmlConversation.EndOfMessage(SmlMetadata.NONE, emptyList(), null))
      ?.let { entries.add(it) }
  }

  return try {
    // A single conversion failure discards the whole history.
    entries.mapNotNull { BotHistoryProto.makeSmlConversation(it) }.toList()
  } catch (e: Exception) {
    logger?.warn("Unexpected error parsing persisted conversation history", e)
    listOf()
  }
}

private fun SmlConversation.toProto() =
  when (this) {
    is SmlConversation.Request -> BotHistoryProto.makeRequestProto(this)
    is SmlConversation.ResponseChunk -> BotHistoryProto.makeChunkProto(this)
  }

private const val PRE_GEMINI_HISTORY_FILENAME = "studio-bot-history.bin"
private const val GEMINI_HISTORY_FILENAME_PREFIX = "gemini-"
private const val HISTORY_FILE_SUFFIX = "history.bin"
private const val HISTORY_NAME = "ChatConversation"
