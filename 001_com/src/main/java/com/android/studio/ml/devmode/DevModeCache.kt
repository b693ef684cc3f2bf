package com.android.studio.ml.devmode

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The dev-mode records of answers, kept in memory and written by [storage] under `<system>/devmode`. */
object DevModeCache {
  val storage = Storage(Path.of(PathManager.getSystemPath(), "devmode"))
  val chatCache = ChatCache(storage)

  /** One JSON file per data type in [dir]; a type's records are written when they change if it is in [autoSave] and [autoFlush] is on. */
  class Storage(private val dir: Path) {
    var autoSave: Set<DevModeDataType> = DevModeDataType.autoSave
    var autoFlush = true

    internal fun <T> read(type: DevModeDataType, token: TypeToken<T>): T? =
      dir.resolve("${type.getName()}.json").takeIf { Files.isRegularFile(it) }?.let { Gson().fromJson(Files.readString(it), token) }

    internal fun save(type: DevModeDataType, data: Any) {
      if (type !in autoSave || !autoFlush) return
      Files.createDirectories(dir)
      Files.writeString(dir.resolve("${type.getName()}.json"), Gson().toJson(data))
    }
  }

  /** A recorded chunk of an answer, [delay] milliseconds after the one before. */
  data class Chunk(val text: String, val delay: Long)

  /** Chat answers recorded by question, the text of the prompt's last message. */
  class ChatCache(val storage: Storage) {
    private val answers: MutableMap<String, MutableList<Chunk>> = ConcurrentHashMap(
      storage.read(DevModeDataType.CHAT, object : TypeToken<Map<String, MutableList<Chunk>>>() {}) ?: emptyMap())
    private var current = mutableListOf<Chunk>()

    fun getPromptQuestion(prompt: Prompt): String =
      prompt.messages.lastOrNull()?.chunks.orEmpty().joinToString("\n") {
        when (it) { is Prompt.TextChunk -> it.text; is Prompt.CodeChunk -> it.code; is Prompt.BlobChunk -> "" }
      }

    fun get(prompt: Prompt): List<Chunk>? = answers[getPromptQuestion(prompt)]

    fun replay(behavior: DevModePlayback.Behavior, cached: List<Chunk>): Flow<Content> = flow {
      for (chunk in cached) {
        if (behavior.realisticDelays) delay(chunk.delay)
        emit(Content.TextContent(chunk.text))
      }
    }

    fun deleteConversation(prompt: Prompt) {
      answers.remove(getPromptQuestion(prompt))
      storage.save(DevModeDataType.CHAT, answers)
    }

    /** Starts the record that [putQuestion] files and [putAnswer] fills. */
    fun onNewConversation() {
      current = mutableListOf()
    }

    fun putQuestion(prompt: Prompt): MutableList<Chunk> = current.also { answers[getPromptQuestion(prompt)] = it }

    fun putAnswer(content: Content.TextContent, delay: Long, save: MutableList<Chunk>): MutableList<Chunk> =
      save.apply { add(Chunk(content.text, delay)) }

    fun onConversationFinished() = storage.save(DevModeDataType.CHAT, answers)
  }
}
