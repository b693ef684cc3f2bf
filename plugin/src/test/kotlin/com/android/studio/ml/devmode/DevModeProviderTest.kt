/*
 * Builds a new Kotlin core project and loads the plug-in descriptor into a host for each test. The
 * AIDA endpoint address comes from the registry, and a service object is created on that address;
 * tests flip its geolocked flag to make the backend refuse. The dev-mode test points
 * DevModeModelProvider at the active AIDA provider and checks four things: an answer is recorded,
 * it is replayed while the backend refuses, "!!" fetches a new answer, and "DEL" removes the
 * record. The demo test redirects user.home and the active-provider registry key, then restores
 * both and deletes the cache file in a finally block.
 */
package com.android.studio.ml.devmode

import com.android.sml.host.Host
import com.android.sml.host.Plugin
import com.android.sml.host.aida.AidaServiceStandIn
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ActiveModelProviderImpl
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.demo.DemoCacheTest
import com.android.studio.ml.demo.DemoModelProvider
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptImpl
import com.intellij.mock.MockProject
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The registered dev-mode and demo providers, recording and replaying the AIDA provider's answers. */
class DevModeProviderTest {
  private val disposable = Disposer.newDisposable()
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  /**
   * Built on the same registry address the AIDA endpoint reads, so provider requests in these
   * tests reach this service. It is closed in tearDown before the project is disposed.
   */
  private val service = AidaServiceStandIn(Registry.stringValue(AidaEndpoint.ADDRESS_KEY))

  init {
    // Loading the descriptor registers the plug-in's extensions, such as the ModelProvider entry
    // that findExtension looks up below.
    Plugin(Host(project, LocalFileSystem.getInstance(), disposable)).load("META-INF/plugin.xml")
  }

  @AfterEach
  fun tearDown() {
    service.close()
    Disposer.dispose(disposable)
  }

  private fun prompt(text: String) = PromptImpl(listOf(Prompt.UserMessage(listOf(Prompt.TextChunk(text, emptyList())))))

  @Test
  fun `an answer is replayed, !! asks the backend again with the previous prompt and DEL removes its record`() = runBlocking {
    Authenticator.current().logIn()
    // Waits until the state reports authorization, because the backend calls below need a
    // signed-in user.
    Authenticator.current().authenticationState.first { it.hasAuthorized }
    val dev = ModelProvider.EP_NAME.findExtension(DevModeModelProvider::class.java)!!
    setDevModeBackendModel(dev, ModelProvider.activeModelProvider() as AidaModelProvider)
    // Turns off realistic delays so replayed chunks arrive without pauses.
    DevModePlayback.behavior = DevModePlayback.Behavior(realisticDelays = false)
    // The random UUID makes the question new on every run, so no older record can answer it and
    // the first reply must come from the backend.
    val question = "What is ${UUID.randomUUID()}?"
    // Collects every streamed chunk as text. Each chunk is cast to TextContent, so any other
    // content type fails the test.
    fun ask(text: String) = runBlocking { dev.model.generateContent(prompt(text)).toList().map { (it as Content.TextContent).text } }

    val answer = ask(question)
    // The service's answer starts with the question text, which marks it as a fresh backend
    // answer.
    assertEquals(question, answer.first())
    service.geolocked = true
    // The backend now refuses, so a matching answer can only come from the recorded copy.
    assertEquals(answer, ask(question))
    service.geolocked = false
    // "!!" sends the previous prompt to the backend again, so the reply once more starts with the
    // question.
    assertEquals(question, ask("!!").first())
    service.geolocked = true
    // The call throws while the backend refuses, yet the next line shows that the record for the
    // question is still removed.
    assertThrows<Exception> { ask("DEL") }
    assertNull(DevModeCache.chatCache.get(prompt(question)))
  }

  @Test
  fun `the demo provider chosen by its id stays active under the product variant, behind the backend's sign-in and errors, records an answer, replays it while the backend refuses, and DEL drops it`() = runBlocking<Unit> {
    val userHome = System.getProperty("user.home")
    // Unconfined runs the provider's coroutines on the calling thread. The scope is cancelled in
    // the finally block.
    val scope = CoroutineScope(Dispatchers.Unconfined)
    // Points the home directory at DemoCacheTest.home so the demo cache file is written there and
    // can be deleted afterwards.
    System.setProperty("user.home", DemoCacheTest.home.toString())
    try {
      Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("com.android.studio.ml.DemoModel")
      // Created after the registry value is set; the cast on the next line confirms that the demo
      // provider then becomes the active one.
      ActiveModelProviderImpl(scope)
      val demo = ModelProvider.activeModelProvider() as DemoModelProvider
      val question = "What is ${UUID.randomUUID()}?"
      fun ask(text: String) = runBlocking { demo.model.generateContent(prompt(text)).toList().map { (it as Content.TextContent).text } }

      assertEquals(AidaModelProvider().createOnboardingProvider(project)::class, demo.createOnboardingProvider(project)::class)
      // Before sign-in, asking throws, and the demo provider's error handler turns that exception
      // into a non-null model error.
      assertNotNull(demo.errorHandler.convertExceptionToModelError(assertThrows<Exception> { ask(question) }))
      Authenticator.current().logIn()
      Authenticator.current().authenticationState.first { it.hasAuthorized }
      val answer = ask(question)
      assertEquals(question, answer.first())
      service.geolocked = true
      assertEquals(answer, ask(question))
      // With the backend refusing, "DEL" throws here as well.
      assertThrows<Exception> { ask("DEL") }
      service.geolocked = false
      // A user message of "/read_file" followed by JSON, with read_file declared, makes the demo
      // model answer with a function call built from that JSON.
      val call = PromptImpl(listOf(Prompt.UserMessage(listOf(Prompt.TextChunk("/read_file {\"absolutePath\": \"/a\"}", emptyList())))),
                            listOf(Prompt.Function("read_file", "Reads a file", emptyList())))
      assertEquals(listOf(Content.FunctionCall("read_file", mapOf("absolutePath" to "/a"))), demo.model.generateContent(call).toList())
      // Each tool call's follow-up is recorded and replayed under the response it follows.
      fun followUp(path: String) = runBlocking {
        val messages = listOf(Prompt.UserMessage(listOf(Prompt.TextChunk("Read $path", emptyList()))), Prompt.FunctionCallMessage(Content.FunctionCall("read_file", mapOf("absolutePath" to path))),
                              Prompt.FunctionResponseMessage("read_file", "text of $path ${UUID.randomUUID()}"))
        demo.model.generateContent(PromptImpl(messages, call.functions)).toList().map { (it as Content.TextContent).text }.first()
      }
      // Each follow-up has a different random tool response, yet its first text chunk is the
      // opening user message, "Read /a" and then "Read /b".
      assertEquals(listOf("Read /a", "Read /b"), listOf(followUp("/a"), followUp("/b")))
    } finally {
      scope.cancel()
      Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("")
      System.setProperty("user.home", userHome)
      // Removes the cache file written under the redirected home so later runs start empty.
      Files.deleteIfExists(DemoCacheTest.home.resolve(".bot-cache.jsonl"))
    }
  }
}
