/*
 * Drives the AIDA chat, code, completion, transform and geolock paths end to end against the
 * service that the constructor creates at the address held in AidaEndpoint.ADDRESS_KEY. The
 * constructor builds a MockApplication and registers what those paths read: Account as the only
 * authenticator, an empty product-variant point, a flags proxy that answers false, fresh app
 * settings, the notification and product-variant services, and the endpoint. Account starts logged
 * out, so each test that needs answers logs in first. The expected answers show the service
 * echoing the request text after a fixed comment line. tearDown closes the service, cancels the
 * scope and disposes the application.
 */
package com.android.studio.ml.aida

import com.android.sml.host.aida.AidaServiceStandIn
import com.android.studio.ml.ActiveProductVariantProviderImpl
import com.android.studio.ml.ApplicableProductVariantProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.FileContext
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.aida.transform.AidaTransformService
import com.android.studio.ml.bot.bufferMarkdown
import com.android.studio.ml.bot.chunkMarkdown
import com.android.studio.ml.bot.toChunk
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.geolock.GeolockChecker.GeolockState
import com.android.studio.ml.geolock.ModelBasedGeolockChecker
import com.android.studio.ml.point
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptImpl
import com.intellij.mock.MockApplication
import com.intellij.mock.MockFileDocumentManagerImpl
import com.intellij.mock.MockProject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.testFramework.LightVirtualFile
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AidaTest {
  /** Signs one local account in when the user logs in. */
  private class Account : Authenticator {
    override val authenticationState = MutableStateFlow<Authenticator.AuthState>(Authenticator.AuthState.LoggedOut)
    /**
     * The token exists only while authorized, so requests made before logIn carry none.
     */
    override val oauthToken get() = "token".takeIf { isAuthorized() }
    /**
     * Ignores the scopes and goes straight to Authorized, skipping LoggedIn.
     */
    override suspend fun logIn(scopes: List<String>) { authenticationState.value = Authenticator.AuthState.Authorized(Authenticator.UserInfo("User", null, "user@example.com")) }
  }

  private val disposable = Disposer.newDisposable()
  /**
   * A SupervisorJob, so a failing child does not cancel its siblings; the whole scope is cancelled
   * in tearDown.
   */
  private val scope = CoroutineScope(SupervisorJob())
  private val app = MockApplication(disposable)
  private val account = Account()
  private val service: AidaServiceStandIn

  init {
    ApplicationManager.setApplication(app, disposable)
    // Account is the only authenticator registered, so authenticator lookups find it.
    app.extensionArea.point(disposable, "com.android.sml.authenticator", Authenticator::class.java, account)
    // The point is declared with no extensions, so no variant provider applies.
    app.extensionArea.point(disposable, "com.android.sml.applicableProductVariantProvider", ApplicableProductVariantProvider::class.java)
    // Every call on the flags answers false, so each flag reads as off.
    val flags = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StudioBotFlags::class.java)) { _, _, _ -> false }
    app.registerService(StudioBotFlags::class.java, flags as StudioBotFlags)
    // Deletes any saved ai.settings.xml before the settings service is created, so the settings
    // start from their defaults.
    java.nio.file.Files.deleteIfExists(java.nio.file.Path.of(com.intellij.openapi.application.PathManager.getConfigPath(), "options", "ai.settings.xml"))
    app.registerService(StudioBotAppSettings::class.java, StudioBotAppSettings())
    app.registerService(StudioBotSettingsNotificationService::class.java, StudioBotSettingsNotificationService())
    app.registerService(ActiveProductVariantProviderImpl::class.java, ActiveProductVariantProviderImpl(scope))
    app.registerService(AidaEndpoint::class.java, AidaEndpoint())
    // Created after AidaEndpoint is registered, at the address in its registry key.
    service = AidaServiceStandIn(Registry.stringValue(AidaEndpoint.ADDRESS_KEY))
  }


  @AfterEach
  fun tearDown() {
    service.close()
    scope.cancel()
    Disposer.dispose(disposable)
  }

  /**
   * A prompt body of one TextChunk with an empty second list.
   */
  private fun text(s: String) = listOf(Prompt.TextChunk(s, emptyList()))

  @Test
  fun `chat is refused until sign-in, then answered by the service from the prompt, tool calls included, and code requests with the answer's code`() = runBlocking {
    val prompt = PromptImpl(listOf(Prompt.SystemMessage(text("Answer briefly.")), Prompt.UserMessage(text("How do I sort a list?"))))
    // The inner runBlocking is needed because assertThrows takes a non-suspending lambda; toList
    // collects the flow, which raises the refusal.
    val refused = assertThrows<StatusRuntimeException> { runBlocking { AidaModel().generateContent(prompt).toList() } }
    assertEquals(Status.Code.UNAUTHENTICATED, refused.status.code)

    account.logIn()
    // The answer comes as two text contents: the question, then a Kotlin block that echoes the
    // system text and the user text after the comment line.
    val answer = AidaModel().generateContent(prompt).toList().map { (it as Content.TextContent).text }
    assertEquals(listOf("How do I sort a list?", "```kotlin\n// Answered from the request alone\nAnswer briefly.\nHow do I sort a list?\n```"), answer)
    // generateCode returns the same body without the markdown fences.
    assertEquals(listOf("// Answered from the request alone\nAnswer briefly.\nHow do I sort a list?"), AidaModel().generateCode(prompt, MimeType.KOTLIN, GenerationConfig()).map { it.text })

    val read = Prompt.Function("read_file", "Reads a file", listOf(Prompt.FunctionParameter("path", Prompt.FunctionParameterType.String, "Its path", true)))
    val call = PromptImpl(listOf(Prompt.UserMessage(text("""/read_file {"path": "A.kt", "lines": [1, 2]}"""))), listOf(read))
    // A message that starts with /read_file and JSON arguments comes back as a function call. JSON
    // numbers become Long, so the lines list reads 1L, 2L, and the undeclared lines argument is
    // passed through as well.
    assertEquals(listOf(Content.FunctionCall("read_file", mapOf("path" to "A.kt", "lines" to listOf(1L, 2L)))), AidaModel().generateContent(call).toList())
  }

  @Test
  fun `a question asked again is answered with one whole code block`() = runBlocking {
    account.logIn()
    val q = "How do I print hello in Kotlin?"
    val first = PromptImpl(listOf(Prompt.UserMessage(text(q))))
    // The stream is split into markdown chunks, buffered into whole blocks and turned into
    // conversation chunks: a text chunk, then a code chunk.
    val answer = AidaModel().generateContent(first).chunkMarkdown().bufferMarkdown().toList().map { it.toChunk(q) }
    // Replays the first answer as the model's turn, so the second request carries history.
    val history = listOf(Prompt.TextChunk((answer[0] as SmlConversation.TextChunk).text, emptyList()), Prompt.CodeChunk((answer[1] as SmlConversation.CodeChunk).text, org.jetbrains.kotlin.idea.KotlinLanguage.INSTANCE, emptyList()))
    val second = PromptImpl(listOf(Prompt.UserMessage(text(q)), Prompt.ModelMessage(history), Prompt.UserMessage(text(q))))
    val again = AidaModel().generateContent(second).chunkMarkdown().bufferMarkdown().toList().map { it.toChunk(q) }
    // Metadata is taken from the result itself, so only the text, the code and the MIME type are
    // checked; the code must arrive as one block.
    assertEquals(listOf(SmlConversation.TextChunk(q, again[0].metadata), SmlConversation.CodeChunk("// Answered from the request alone\n$q\n$q\n// Answered from the request alone\n$q\n$q", again[1].metadata, MimeType("text/kotlin"))), again)
  }

  @Test
  fun `completions come from the service up to the hourly limit`() = runBlocking {
    account.logIn()
    // A limit of one completion per hour, so the second request is over it.
    val model = AidaCompletionModel(completionsPerHour = 1)
    val request = SmlCodeCompletionRequest("fun greet() {", "}", "A.kt", MimeType.KOTLIN, false, emptyList(), CompletionEvent.Trigger.AUTOMATIC)
    // The suggestion echoes the prefix after the comment line.
    assertEquals(listOf(SmlCodeCompletionResponse.Suggestion("// Answered from the request alone\nfun greet() {", 0)), model.complete(request).suggestions)
    // Over the limit, the call returns EMPTY and the quota status becomes QuotaLimitReached.
    assertEquals(SmlCodeCompletionResponse.EMPTY, model.complete(request))
    assertTrue(model.getQuotaStatus().value is CompletionModel.QuotaStatus.QuotaLimitReached)
  }

  @Test
  fun `a custom transform sends the lines around the caret and returns the service's code`() = runBlocking {
    account.logIn()
    // Reading the file's text needs a document manager; this one creates a DocumentImpl for each
    // file.
    app.registerService(FileDocumentManager::class.java, MockFileDocumentManagerImpl(Key.create("document")) { DocumentImpl(it) })
    val source = (1..12).joinToString("\n") { "line $it" }
    val file = FileContext(object : LightVirtualFile("A.kt", source) { override fun getFileType() = PlainTextFileType.INSTANCE }, listOf(FileContext.CaretInfo(source.indexOf("line 6"), TextRange.EMPTY_RANGE)))
    val result = AidaTransformService().transform(TransformRequest.Custom("Simplify", file), MockProject(null, disposable)).getOrThrow()
    assertEquals("// Answered from the request alone\n" + (2..10).joinToString("\n") { "line $it" }, result.code)
  }

  @Test
  fun `the geolock state is unknown until sign-in, then follows the active provider`() = runBlocking<Unit> {
    // A provider whose geolock answer the test can flip. Its models are AIDA ones with a limit of
    // one completion.
    val provider = object : ModelProvider {
      var geolocked = false
      override val id = "com.example.Model"
      override val model: Model get() = AidaModel()
      override val completionModel: CompletionModel get() = AidaCompletionModel(1)
      override val state = ModelProvider.State.Ready
      override fun isEnabled() = true
      override fun isGeoLocked() = geolocked
    }
    // Registered as the only provider, so it is the one the checker follows.
    app.extensionArea.point(disposable, ModelProvider.EP_NAME.name, ModelProvider::class.java, provider)
    val checker = ModelBasedGeolockChecker()
    // Before sign-in, the checker reports Unknown.
    assertEquals(GeolockState.Unknown, checker.geolockState.value)
    account.logIn()
    withTimeout(5000) { checker.geolockState.first { it == GeolockState.NotBlocked } }
    provider.geolocked = true
    // checkForGeolock asks the provider again, and the provider now reports that it is geolocked.
    checker.checkForGeolock()
    withTimeout(5000) { checker.geolockState.first { it == GeolockState.Blocked } }
  }
}
