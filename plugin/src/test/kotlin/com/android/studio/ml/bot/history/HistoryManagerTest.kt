/*
 * Tests HistoryManagerImpl, which keeps one conversation buffer per ResponseMode and stores each
 * mode in the file chosen by historyPathByResponseMode under the system caches folder. Entries are
 * added to a mode's buffer and read back with getHistory. Writes happen in the manager's coroutine
 * scope, so the tests wait before reading the files or building a second manager that reloads
 * them. A shared ContextDrawerPersister is cleared together with the history. After each test the
 * scope is cancelled and all three history files are deleted.
 */
package com.android.studio.ml.bot.history

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation.CitationsChunk
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.EndOfMessage
import com.android.studio.ml.SmlConversation.ErrorChunk
import com.android.studio.ml.SmlConversation.FileUsageChunk
import com.android.studio.ml.SmlConversation.Request
import com.android.studio.ml.SmlConversation.TextChunk
import com.android.studio.ml.SmlConversation.ToolCallResponseChunk
import com.android.studio.ml.SmlConversation.ToolCallWithResponseChunk
import com.android.studio.ml.SmlConversation.Topic
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.SmlMetadata.Companion.NONE
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HistoryManagerTest {
  private val scope = CoroutineScope(Dispatchers.Default)
  private val drawer = ContextDrawerPersister()
  /**
   * Each call builds a new manager on the same scope and drawer, so a later call reloads what an
   * earlier one saved.
   */
  private fun manager() = HistoryManagerImpl(scope, ::historyPathByResponseMode, drawer)

  @AfterEach
  fun cleanUp() {
    // Cancelling the scope stops pending writes before the files are deleted.
    scope.cancel()
    listOf("gemini-chat-history.bin", "gemini-agent-history.bin", "studio-bot-history.bin").forEach { Files.deleteIfExists(caches.resolve(it)) }
  }

  @Test
  fun `a conversation is persisted with its trace ids, reloaded with a closing end of message, and cleared with the drawer, kept too, for good`() = runBlocking {
    val entries = listOf(
      Request("How?", isMarkdown = true, inlineReferenceRanges = listOf(TextRange(0, 3))),
      TextChunk("Like so", SmlMetadata(traceId = 7), verified = true, topics = listOf(Topic("Compose", "https://example.com/compose"))),
      CodeChunk("val a = 1", NONE, MimeType.KOTLIN),
      ErrorChunk(ModelError.Warning("Careful", "Slow down"), NONE),
      CitationsChunk(listOf(Citation.Web("https://example.com")), NONE),
      FileUsageChunk(FileUsage(setOf("src/A.kt")), NONE),
    )
    // The bound reference evaluates manager().getBuffer once, so every entry goes to the same
    // buffer.
    entries.forEach(manager().getBuffer(ResponseMode.Agent)::addEntry)
    // The wait gives the scope's write time to reach the agent history file.
    delay(3500)
    assertTrue(Files.size(caches.resolve("gemini-agent-history.bin")) > 0)

    val reloaded = manager()
    // Reloading appends an EndOfMessage after the saved entries, which had none.
    assertEquals(entries + EndOfMessage(NONE), reloaded.getHistory(ResponseMode.Agent))
    // A tool call comes back with its tool, found by name, its arguments and its recorded response.
    reloaded.getBuffer(ResponseMode.Agent).addEntry(ToolCallResponseChunk(ReadFileTool(), mapOf("absolutePath" to "/a"), "text of a", NONE))
    delay(3500)
    // Read in a scope that is over, so that this reader writes nothing back after the clear below.
    val call = HistoryManagerImpl(CoroutineScope(Job().apply { cancel() }), ::historyPathByResponseMode, drawer)
      .getHistory(ResponseMode.Agent).filterIsInstance<ToolCallWithResponseChunk>().single()
    assertEquals(listOf("read_file", mapOf("absolutePath" to "/a"), "text of a"), listOf(call.tool.name, call.args, call.response))
    drawer.addAttachments(listOf(Attachment.TextFile(caches, attachedByUser = true)))
    // A new persister reads the same user attachments, so the attachments are stored beyond this
    // instance.
    assertEquals(drawer.userAttachments.value, ContextDrawerPersister().userAttachments.value)
    // UNDISPATCHED starts collecting immediately, so the listener is subscribed before
    // clearHistory emits.
    val cleared = async(start = CoroutineStart.UNDISPATCHED) { reloaded.historyCleared.first() }
    reloaded.clearHistory(ResponseMode.Agent)
    assertEquals(ResponseMode.Agent, cleared.await())
    assertEquals(emptyList<Any>(), reloaded.getHistory(ResponseMode.Agent))
    // Clearing the history also empties the drawer's attachments, both in memory and as later read
    // by a new persister.
    assertEquals(emptyList<Any>(), drawer.userAttachments.value)
    assertEquals(emptyList<Any>(), ContextDrawerPersister().userAttachments.value)
    delay(3500)
    // After the wait, a fresh manager also reads an empty history, so the clear was saved.
    assertEquals(emptyList<Any>(), manager().getHistory(ResponseMode.Agent))
  }

  @Test
  fun `each mode keeps its own history, trimmed to 16 conversations once an answer ends`() {
    val manager = manager()
    val chat = manager.getBuffer(ResponseMode.Chat)
    // This adds conversations q0 through q16, and only the last one has no EndOfMessage.
    repeat(17) { chat.addEntry(Request("q$it")); chat.addEntry(TextChunk("a$it")); if (it < 16) chat.addEntry(EndOfMessage(NONE)) }
    // No trimming happens while the seventeenth answer is still open.
    assertEquals(17, manager.getHistory(ResponseMode.Chat).count { it is Request })
    chat.addEntry(EndOfMessage(NONE))
    val requests = manager.getHistory(ResponseMode.Chat).filterIsInstance<Request>()
    // The closing EndOfMessage trims the history to 16 conversations, dropping q0 and keeping q1
    // through q16.
    assertEquals((1..16).map { "q$it" }, requests.map { it.text })
    assertEquals(emptyList<Any>(), manager.getHistory(ResponseMode.Agent))
    assertEquals(caches.resolve("gemini-chat-history.bin"), historyPathByResponseMode(ResponseMode.Chat))
  }

  @Test
  fun `chat reloads the pre-Gemini history file while it is readable, agent does not`() {
    val old = listOf(Request("old"), TextChunk("answer"), EndOfMessage(NONE))
    Files.createDirectories(caches)
    // Writes only the old file; with no Gemini chat file present, chat mode reads this one.
    Files.newOutputStream(caches.resolve("studio-bot-history.bin")).buffered().use { serializeConversations(old, it) }
    val manager = manager()
    assertEquals(old, manager.getHistory(ResponseMode.Chat))
    assertEquals(emptyList<Any>(), manager.getHistory(ResponseMode.Agent))
  }

  companion object {
    init {
      // This runs once, when the class is first used, so every test's caches folder is under a new
      // temporary directory.
      System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    }

    /**
     * A getter, so the path is rebuilt from PathManager on each access.
     */
    val caches: Path get() = Path.of(PathManager.getSystemPath(), "caches")
  }
}
