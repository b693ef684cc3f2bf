/*
 * Runs the Gemini model providers against a LocalModelServer, with the registry endpoint pointed
 * at it and a GeminiApiKeyService registered on a MockApplication. The server, application and key
 * service live in the companion and are shared by all tests; each test sets the key itself. check
 * builds a provider without a key and then with one. For both streamed and unstreamed generation
 * it verifies a text answer, a function call written as "/write_file" plus JSON, and the text that
 * follows the call's response. Other tests inspect the request GeminiModel builds and compare the
 * model configs.
 */
package com.android.studio.ml.experimental

import com.android.sml.host.localserver.LocalModelServer
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptImpl
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.mock.MockApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GeminiProvidersTest {
  companion object {
    /**
     * Port 0 lets the system pick a free port, which the init block reads back from server.port.
     */
    private val server = LocalModelServer(0)
    private val disposable = Disposer.newDisposable()
    private val keys = GeminiApiKeyService()

    init {
      val application = MockApplication(disposable)
      ApplicationManager.setApplication(application, disposable)
      application.registerService(GeminiApiKeyService::class.java, keys)
      // Providers send their requests to this endpoint on the local server.
      Registry.get(GeminiModel.ENDPOINT_KEY).setValue("http://localhost:${server.port}/v1beta")
    }

    @JvmStatic @AfterAll fun stop() { server.close(); Disposer.dispose(disposable) }
  }

  private val writeFile = Prompt.Function("write_file", "Writes a file", listOf(Prompt.FunctionParameter("path", Prompt.FunctionParameterType.String, "", true)))

  /**
   * Every prompt starts with the system message "Be brief." and declares write_file, followed by
   * the given messages.
   */
  private fun prompt(vararg messages: Prompt.Message) = PromptImpl(listOf<Prompt.Message>(Prompt.SystemMessage(listOf(Prompt.TextChunk("Be brief.", emptyList())))) + messages, listOf(writeFile))

  private fun user(text: String) = Prompt.UserMessage(listOf(Prompt.TextChunk(text, emptyList())))

  private fun answer(provider: ModelProvider, prompt: Prompt, stream: Boolean) = runBlocking { provider.model.generateContent(prompt, GenerationConfig(stream = stream)).toList() }

  private fun check(create: () -> GeminiModelProvider, model: GeminiModels) {
    // Without a key the provider has no backing model and is in MissingRequirements rather than
    // Ready.
    keys.apiKey = null
    val without = create()
    assertNull(without.backingModel)
    assertTrue(without.state is ModelProvider.State.MissingRequirements)
    keys.apiKey = "user-key"
    val provider = create()
    assertEquals(ModelProvider.State.Ready, provider.state)
    assertEquals(model.config, provider.model.config())
    for (stream in listOf(true, false)) {
      val text = answer(provider, prompt(user("fun a() = 1")), stream)
      // For "fun a() = 1" the full text is the input, a blank line, then a fenced block that
      // starts with "// Answered by" and the model id. The last chunk holds only that block,
      // whether or not the answer is streamed.
      assertEquals("```\n// Answered by ${model.id}\nfun a() = 1\n```", (text.last() as Content.TextContent).text)
      assertEquals("fun a() = 1\n\n```\n// Answered by ${model.id}\nfun a() = 1\n```", text.joinToString("") { (it as Content.TextContent).text })
      val call = Content.FunctionCall("write_file", mapOf("path" to "a.txt"))
      // A user message naming a declared function with JSON arguments is answered with that single
      // function call and no text.
      assertEquals(listOf(call), answer(provider, prompt(user("""/write_file {"path": "a.txt"}""")), stream))
      // After the call and its response, the answer contains only text.
      val afterCall = answer(provider, prompt(user("/write_file {\"path\": \"a.txt\"}"), Prompt.FunctionCallMessage(call), Prompt.FunctionResponseMessage("write_file", "done")), stream)
      assertTrue(afterCall.all { it is Content.TextContent })
    }
  }

  @Test fun geminiPro() = check(::GeminiProProvider, GeminiModels.GEMINI_2_5_PRO)

  @Test fun geminiExp() = check(::GeminiExpModelProvider, GeminiModels.GEMINI_EXP)

  @Test fun geminiLongContext() = check(::GeminiLongContextModelProvider, GeminiModels.GEMINI_1_5_PRO_LONG_CONTEXT)

  @Test fun `an image goes as inline data of its base type, the system text as the instruction, a call and its response as parts, with the model's output cap`() {
    keys.apiKey = "user-key"
    // The MIME type has a name parameter, and the request is expected to send only the base type,
    // image/png.
    val image = Prompt.BlobChunk(byteArrayOf(1, 2, 3), MimeType("image/png; name=shot"), emptyList(), emptyMap())
    val prompt = prompt(Prompt.UserMessage(listOf(Prompt.TextChunk("What is it?", emptyList()), image)), Prompt.FunctionCallMessage(Content.FunctionCall("write_file", mapOf("path" to "a.txt"))), Prompt.FunctionResponseMessage("write_file", "done"))
    val request = JsonParser.parseString(Gson().toJson(GeminiModel.geminiModel(GeminiModels.GEMINI_1_5_PRO_LONG_CONTEXT).request(prompt, GenerationConfig()))).asJsonObject
    // The text and the image are parts of one user entry. The call goes as a model-role entry, and
    // its response is wrapped under "result" in a user-role entry. The blob's bytes are sent as
    // the encoded data string.
    assertEquals("""[{"role":"user","parts":[{"text":"What is it?"},{"inline_data":{"data":"AQID","mime_type":"image/png"}}]},""" +
      """{"role":"model","parts":[{"functionCall":{"name":"write_file","args":{"path":"a.txt"}}}]},{"role":"user","parts":[{"functionResponse":{"name":"write_file","response":{"result":"done"}}}]}]""", request["contents"].toString())
    // The system message is not in contents; it goes to systemInstruction.
    assertEquals("Be brief.", request["systemInstruction"].asJsonObject["parts"].asJsonArray.single().asJsonObject["text"].asString)
    assertEquals(8192, request["generationConfig"].asJsonObject["maxOutputTokens"].asInt)
    // The output cap depends on the model: 8192 for the long-context model and 65,536 for 2.5 Pro.
    // request returns a map, so the cap is read from it before serialization.
    assertEquals(65_536, GeminiModel.geminiModel(GeminiModels.GEMINI_2_5_PRO).request(prompt, GenerationConfig())["generationConfig"].let { (it as Map<*, *>)["maxOutputTokens"] })
  }

  @Test fun `the long-context model has the largest input window and takes images and video`() {
    val longContext = GeminiModels.GEMINI_1_5_PRO_LONG_CONTEXT.config
    // Every other model must have a strictly smaller input window.
    assertTrue(GeminiModels.entries.filter { it != GeminiModels.GEMINI_1_5_PRO_LONG_CONTEXT }.all { it.config.maxInputTokens < longContext.maxInputTokens })
    assertTrue(longContext.supportedBlobTypes.containsAll(listOf(MimeType.PNG, MimeType.JPEG, MimeType.MP4)))
  }
}
