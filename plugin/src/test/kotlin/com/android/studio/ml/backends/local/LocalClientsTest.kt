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
    private val server = LocalModelServer(0)
    @JvmStatic @AfterAll fun stop() = server.close()
  }

  private val tools = listOf("write_file", "deploy").map { Prompt.Function(it, "", listOf(Prompt.FunctionParameter("path", Prompt.FunctionParameterType.String, "", true))) }

  private fun prompt(text: String) = PromptImpl(listOf(Prompt.SystemMessage(listOf(Prompt.TextChunk("Be brief.", emptyList()))), Prompt.UserMessage(listOf(Prompt.TextChunk(text, emptyList())))), tools)

  private fun answer(chat: ChatApi, text: String, stream: Boolean = true, model: String = "local-model") =
    runBlocking { chat.generateContent(model, prompt(text), GenerationConfig(stream = stream)).toList() }

  private fun check(client: LocalChatModelApi, contextLength: Int?) = runBlocking {
    client as ModelsApi
    assertTrue(client.isRunning())
    assertEquals(listOf(ModelsApi.ModelId("local-model")), client.models())
    assertEquals(ModelsApi.ModelDetails("local-model", contextLength), client.model("local-model"))
    val answer = answer(client as ChatApi, "fun a() = 1")
    assertTrue(answer.size > 1)
    assertEquals("fun a() = 1\n\n```\n// Answered by local-model\nfun a() = 1\n```", answer.joinToString("") { (it as Content.TextContent).text })
    client.close()
  }

  @Test fun ollama() = check(OllamaClient.forLocalPort(server.port), LocalModelServer.CONTEXT_LENGTH)

  @Test fun lmStudio() = check(LmStudioClient.forLocalPort(server.port), LocalModelServer.CONTEXT_LENGTH)

  @Test fun openAiCompatible() = check(LocalOpenAiClient.forLocalPort(server.port), null)

  @Test fun `a named essential tool is called, streamed or whole, and other tools are not offered`() {
    val chat = LocalOpenAiClient.chatApi(server.port)
    for (stream in listOf(true, false)) {
      assertEquals(listOf(Content.FunctionCall("write_file", mapOf("path" to "a.txt"))), answer(chat, """/write_file {"path": "a.txt"}""", stream))
    }
    assertTrue(answer(chat, "/deploy {}", false).single() is Content.TextContent)
  }

  @Test fun `an error status surfaces as an error`() {
    OllamaClient.forLocalPort(server.port).use { assertThrows<ClientRequestException> { runBlocking { it.model("missing") } } }
    assertThrows<Exception> { answer(LocalOpenAiClient.chatApi(server.port), "hi", model = "missing") }
    runBlocking { assertFalse(OllamaClient.forLocalPort(LocalModelServer(0).apply { close() }.port).isRunning()) }
  }
}
