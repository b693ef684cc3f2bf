/*
 * Tests the demo answer cache, which reads its conversations from a JSON log with one object per
 * line in the user's home. The init installs a mock application whose container hands out one
 * lazily created DemoPersistentLog. The test swaps user.home only while constructing the service,
 * so the log resolves inside a temp folder. Lookups are collected into lists of text, language and
 * verified flag.
 */
package com.android.studio.ml.demo

import com.intellij.mock.MockApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.picocontainer.ComponentAdapter

class DemoCacheTest {
  private val log = home.resolve(".bot-cache.jsonl")

  /**
   * Each test instance replaces the application; the component adapter creates the log on the
   * first request and returns that same instance afterwards.
   */
  init {
    val disposable = Disposer.newDisposable()
    val application = MockApplication(disposable)
    ApplicationManager.setApplication(application, disposable)
    application.picoContainer.registerComponent(object : ComponentAdapter {
      val instance by lazy { DemoPersistentLog() }
      override fun getComponentKey() = DemoPersistentLog::class.java.name
      override fun getComponentImplementation() = DemoPersistentLog::class.java
      override fun getComponentInstance() = instance
    })
  }

  /**
   * Creates the log on the first write and appends once it exists.
   */
  private fun write(vararg lines: String) = Files.write(log, lines.toList(), *if (Files.exists(log)) arrayOf(APPEND) else arrayOf())

  /**
   * Collects the conversation's chunks, or gives null when the prompt has none.
   */
  private fun DemoCacheService.answer(prompt: String) = runBlocking { lookupConversation(prompt)?.toList() }

  @Test
  fun `a cached answer is served, a new one recorded, and a reload keeps the newest conversation per prompt`() {
    val userHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString())
    // The first chunk has no prompt before it, so it belongs to no conversation.
    write("""{"chunk":"lost"}""", """{"prompt":"Hello"}""", """{"chunk":"Hi","delay":0}""", """{"chunk":"fun f()","language":"KOTLIN","delay":0,"verified":true}""")
    val cache = try { DemoCacheService() } finally { System.setProperty("user.home", userHome) }
    // Lookup ignores case, so "hello" finds "Hello"; a missing language and verified flag read as
    // null and false.
    assertEquals(listOf(Triple("Hi", null, false), Triple("fun f()", "KOTLIN", true)), cache.answer("hello"))
    assertNull(cache.answer("Bye"))
    cache.putQuestion("Bye")
    cache.addOneChunk("Bye", "See you", null, 0, false)
    assertEquals(listOf(Triple("See you", null, false)), cache.answer("bye"))
    write("""{"prompt":"Hello"}""", """{"chunk":"Hello again","delay":0}""")
    cache.loadCachedEntries()
    // The reload rewrote the file: of the lines naming lost or Hello, only one prompt line and the
    // newest chunk remain.
    assertEquals(listOf("""{"chunk":"Hello again","delay":0}"""), Files.readAllLines(log).filter { "lost" in it || "Hello" in it }.drop(1))
    assertEquals(listOf(Triple("Hello again", null, false)), cache.answer("HELLO"))
    // The Bye conversation added through the service survives the reload.
    assertEquals(listOf(Triple("See you", null, false)), cache.answer("Bye"))
  }

  companion object {
    /** The home of every test of the answer log, whose path is fixed when the log is first loaded. */
    val home: Path = Files.createTempDirectory("home")
  }
}
