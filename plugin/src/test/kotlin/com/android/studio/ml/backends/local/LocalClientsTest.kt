/*
 * Checks the local model clients against one LocalModelServer started for the whole class. Each
 * client must report the server running, list and describe its one model, and stream an answer.
 * The OpenAI-compatible chat API must turn a named tool request into a function call, and
 * LocalModelProvider must pick its backend from the saved provider settings. Error statuses must
 * come back as exceptions. As the expected strings show, the server echoes the user's text and
 * then repeats it in a code block tagged with the model name.
 */
package com.android.studio.ml.backends.local

import com.android.sml.host.localserver.LocalModelServer
import com.android.studio.ml.backends.ChatApi
import com.android.studio.ml.backends.local.lmstudio.LmStudioClient
import com.android.studio.ml.backends.local.ollama.OllamaClient
import com.android.studio.ml.backends.local.openai.LocalOpenAiClient
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptImpl
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.templates.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import io.ktor.client.plugins.ClientRequestException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LocalClientsTest {
  companion object {
    /**
     * Port 0 asks for a free port; clients read the chosen one from server.port.
     */
    private val server = LocalModelServer(0)
    @JvmStatic @AfterAll fun stop() = server.close()
  }

  /**
   * Two tool declarations, each with one required string parameter named path, sent with every
   * prompt.
   */
  private val tools = listOf("write_file", "deploy").map { Prompt.Function(it, "", listOf(Prompt.FunctionParameter("path", Prompt.FunctionParameterType.String, "", true))) }

  private fun prompt(text: String) = PromptImpl(listOf(Prompt.SystemMessage(listOf(Prompt.TextChunk("Be brief.", emptyList()))), Prompt.UserMessage(listOf(Prompt.TextChunk(text, emptyList())))), tools)

  /**
   * Collects the whole answer, streamed by default, from the one model name the server lists.
   */
  private fun answer(chat: ChatApi, text: String, stream: Boolean = true, model: String = "local-model") =
    runBlocking { chat.generateContent(model, prompt(text), GenerationConfig(stream = stream)).toList() }

  private fun check(client: LocalChatModelApi, contextLength: Int?) = runBlocking {
    // Smart-casts client to ModelsApi for the checks below; a client that is not one fails with
    // ClassCastException.
    client as ModelsApi
    assertTrue(client.isRunning())
    assertEquals(listOf(ModelsApi.ModelId("local-model")), client.models())
    // Only the OpenAI-compatible client is given null here, so it is the only one expected to
    // report no context length.
    assertEquals(ModelsApi.ModelDetails("local-model", contextLength), client.model("local-model"))
    val answer = answer(client as ChatApi, "fun a() = 1")
    // The answer comes in two pieces: the echoed prompt followed by a blank line, then the tagged
    // code block.
    assertEquals(listOf("fun a() = 1\n\n", "```\n// Answered by local-model\nfun a() = 1\n```"), answer.map { (it as Content.TextContent).text })
    client.close()
  }

  @Test fun ollama() = check(OllamaClient.forLocalPort(server.port), LocalModelServer.CONTEXT_LENGTH)

  @Test fun lmStudio() = check(LmStudioClient.forLocalPort(server.port), LocalModelServer.CONTEXT_LENGTH)

  @Test fun openAiCompatible() = check(LocalOpenAiClient.forLocalPort(server.port), null)

  @Test fun `a named essential tool is called, streamed or whole, and other tools are not offered`() {
    val chat = LocalOpenAiClient.chatApi(server.port)
    for (stream in listOf(true, false)) {
      // Streamed or not, "/write_file" followed by JSON arguments must become one FunctionCall
      // holding the parsed map.
      assertEquals(listOf(Content.FunctionCall("write_file", mapOf("path" to "a.txt"))), answer(chat, """/write_file {"path": "a.txt"}""", stream))
    }
    // deploy is declared too, yet its request comes back only as text, so it is never called.
    assertTrue(answer(chat, "/deploy {}", false).all { it is Content.TextContent })
  }

  @Test fun `the local provider chats through the first local provider with a port or remote one with a URL, with its enabled model`() {
    val disposable = Disposer.newDisposable()
    val application = MockApplication(disposable)
    ApplicationManager.setApplication(application, disposable)
    // Installs a MockApplication for this test and registers the
    // ModelProviderSettingsConfiguration point on it with no extensions.
    CoreApplicationEnvironment.registerExtensionPoint(application.extensionArea, ModelProviderSettingsConfiguration.EP_NAME.name, ModelProviderSettingsConfiguration::class.java)
    // Removes any saved ai.providers.xml, so the state manager starts with no providers.
    java.nio.file.Files.deleteIfExists(java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getConfigPath(), "options", "ai.providers.xml"))
    // The metrics and notification callbacks throw, so the test fails if the manager uses either
    // of them.
    val providers = ModelDataStateManager({ error("no metrics") }, { error("no notifications") })
    application.registerService(ModelDataStateManager::class.java, providers)
    val provider = LocalModelProvider()
    // With no providers configured, the provider reports missing requirements.
    assertTrue(provider.state is ModelProvider.State.MissingRequirements)
    // The remote entry has no URL and the first local entry's port is empty, so the provider must
    // pass over both. It then uses the third entry, on the server's port, and within it the
    // enabled model rather than the disabled one.
    providers.state.providerDetails = mutableListOf(ProviderDetails("Remote", ProviderType.REMOTE), ProviderDetails("LM Studio", ProviderType.LOCAL, ProviderData.LocalProviderData("")),
      ProviderDetails("Ollama", ProviderType.LOCAL, ProviderData.LocalProviderData("${server.port}"), mutableListOf(ModelDetails("Off", "missing", enabled = false), ModelDetails("On", "local-model"))))
    assertEquals(ModelProvider.State.Ready, provider.state)
    val answer = runBlocking { provider.model.generateContent(prompt("hi")).toList() }
    // Joined, the pieces give the same echo and code block that check expects.
    assertEquals("hi\n\n```\n// Answered by local-model\nhi\n```", answer.joinToString("") { (it as Content.TextContent).text })
    // Now the only entry is a remote one with a URL at the server's /v1 path and a key, and the
    // answer must be unchanged.
    providers.state.providerDetails = mutableListOf(ProviderDetails("Remote", ProviderType.REMOTE, ProviderData.RemoteProviderData("http://localhost:${server.port}/v1", "key")))
    assertEquals(answer, runBlocking { provider.model.generateContent(prompt("hi")).toList() })
    Disposer.dispose(disposable)
  }

  @Test fun `an error status surfaces as an error`() {
    // An unknown model gets an error status, which the client raises as ClientRequestException;
    // use closes the client either way.
    OllamaClient.forLocalPort(server.port).use { assertThrows<ClientRequestException> { runBlocking { it.model("missing") } } }
    // Through the chat API the exception is only required to be some Exception.
    assertThrows<Exception> { answer(LocalOpenAiClient.chatApi(server.port), "hi", model = "missing") }
    // A server closed right away leaves a port with nothing listening, so isRunning reports false.
    runBlocking { assertFalse(OllamaClient.forLocalPort(LocalModelServer(0).apply { close() }.port).isRunning()) }
  }
}
