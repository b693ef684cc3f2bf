/*
 * Tests DevModeCache's chat cache and DevModeDataType's string helpers directly, without a
 * project. The first test records a question and two timed answer chunks, then expects the chunks
 * back from memory, from chat.json under the IDE system path, and from replay, before deleting
 * them. The second test covers the "all", "off" and name-list string forms, and checks that
 * autoSave is shared with the cache's storage.
 */
package com.android.studio.ml.devmode

import com.android.studio.ml.devmode.DevModeDataType.Companion.toDataTypes
import com.android.studio.ml.devmode.DevModeDataType.Companion.toPersistentString
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DevModeTest {
  /**
   * A new object is built on each call, so a lookup with a fresh prompt of the same text must
   * match on content rather than on identity.
   */
  private fun prompt(text: String) = object : Prompt {
    override val messages = listOf(Prompt.UserMessage(listOf(Prompt.TextChunk(text, emptyList()))))
    override val functions = emptyList<Prompt.Function>()
    override val functionCallingMode = Prompt.FunctionCallingMode.AUTO
  }

  @Test
  fun `an answer is recorded under its question, saved once finished, replayed and deleted`() {
    // CHAT must be in autoSave for onConversationFinished to write chat.json, which the file check
    // below relies on.
    DevModeDataType.autoSave = setOf(DevModeDataType.CHAT)
    val cache = DevModeCache.chatCache
    cache.onNewConversation()
    // putQuestion returns a save value that is passed into each putAnswer, and each putAnswer
    // returns the value for the next one. The numbers are stored as each Chunk's second field
    // (120, then 180).
    var save = cache.putQuestion(prompt("hello"))
    save = cache.putAnswer(Content.TextContent("Hi"), 120, save)
    cache.putAnswer(Content.TextContent(" there"), 180, save)
    cache.onConversationFinished()
    assertEquals(listOf(DevModeCache.Chunk("Hi", 120), DevModeCache.Chunk(" there", 180)), cache.get(prompt("hello")))
    assertTrue("\" there\"" in Files.readString(Path.of(PathManager.getSystemPath(), "devmode", "chat.json")))
    val replayed = runBlocking { cache.replay(DevModePlayback.Behavior(realisticDelays = false), cache.get(prompt("hello"))!!).toList() }
    assertEquals(listOf(Content.TextContent("Hi"), Content.TextContent(" there")), replayed)
    cache.deleteConversation(prompt("hello"))
    assertNull(cache.get(prompt("hello")))
  }

  @Test
  fun `data types are stored as all, off or their names, and read back dropping unknown names`() {
    val types = DevModeDataType.entries.toSet()
    assertEquals("all", types.toPersistentString())
    assertEquals("off", emptySet<DevModeDataType>().toPersistentString())
    assertEquals("chat,completion", setOf(DevModeDataType.CHAT, DevModeDataType.COMPLETION).toPersistentString())
    // "on" reads back as every type.
    assertEquals(types, "on".toDataTypes())
    // The unknown name "foo" is dropped, leaving only CHAT.
    assertEquals(setOf(DevModeDataType.CHAT), "chat,foo".toDataTypes())
    DevModeDataType.autoSave = setOf(DevModeDataType.TRANSFORM)
    assertEquals(setOf(DevModeDataType.TRANSFORM), DevModeDataType.autoSave)
    // Setting autoSave on the type's companion is also seen through DevModeCache.storage.
    assertEquals(setOf(DevModeDataType.TRANSFORM), DevModeCache.storage.autoSave)
  }
}
