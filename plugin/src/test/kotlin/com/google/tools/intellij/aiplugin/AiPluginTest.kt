package com.google.tools.intellij.aiplugin

import com.android.sml.host.Host
import com.android.sml.host.LoggedErrors
import com.android.sml.host.McpServersPage
import com.android.sml.host.Plugin
import com.android.sml.host.mcp.McpServerStandIn
import com.android.sml.host.onEdt
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ReferenceLookupProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.mcp.auth.CredentialedMcpServersManager
import com.google.aiplugin.mcp.auth.McpApplicationSettings
import com.google.aiplugin.mcp.auth.McpSecretStore
import com.google.aiplugin.mcp.auth.McpServerAuthData
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.Citation as ApiCitation
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.tools.intellij.aiplugin.chat.ExplainThisAction
import com.google.tools.intellij.aiplugin.chat.GenerateUnitTestsAction
import com.google.tools.intellij.aiplugin.cloud.GcpProjectSelector
import com.google.tools.intellij.aiplugin.crescendo.AgentsToolsService
import com.google.tools.intellij.aiplugin.enablement.AiPluginApiEnablementService
import com.google.tools.intellij.aiplugin.oauth.AiPluginAuthenticatorSelector
import com.google.tools.intellij.aiplugin.onboarding.AiPluginOnboardingState
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.google.tools.intellij.aiplugin.recitation.IgnorePromptRecitationAction
import com.google.tools.intellij.aiplugin.recitation.RecitationGutterActionIconRenderer
import com.google.tools.intellij.aiplugin.recitation.RecitationGutterService
import com.google.tools.intellij.aiplugin.recitation.RecitationTrackingService
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.BrowserUtil
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.mock.MockProject
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.ComponentStore
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowFactory
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The other product, with its own descriptor loaded by the host, against the code-assist service's stand-in. */
class AiPluginTest {
  private val disposable = Disposer.newDisposable()
  /**
   * In Main.kt, the second function starts at offset 12, which is where editorEvent's selection
   * begins.
   */
  private val root = Files.createTempDirectory("aiplugin").toRealPath().also { it.resolve("Main.kt").toFile().writeText("fun a() = 1\nfun b() = 2\n") }
  /**
   * Creating the environment yields the mock project that the host is built on.
   */
  private val project = KotlinCoreEnvironment.createForProduction(disposable, CompilerConfiguration(), EnvironmentConfigFiles.JVM_CONFIG_FILES).project as MockProject
  private val fs = LocalFileSystem.getInstance()
  private val host: Host

  init {
    // Each test has Cloud projects of its own, as the stand-in keeps a project's API enabled.
    System.setProperty("sml.codeAssist.projects", "p-${System.nanoTime()}:Test Project")
    // The temporary root becomes the project's base directory.
    project.setBaseDir(fs.findFileByPath(root.toString()))
    // Loading the descriptor registers the plugin's services, extensions and actions with the
    // host.
    host = Host(project, fs, disposable).also { Plugin(it).load("META-INF/aiplugin.xml") }
  }

  @AfterEach
  fun tearDown() {
    // The Cloud project property is set per instance in init and cleared here, along with
    // everything registered on disposable.
    System.clearProperty("sml.codeAssist.projects")
    Disposer.dispose(disposable)
  }

  /**
   * Polls every 20 ms for up to 10 s until what gives a non-null value, then returns the result of
   * one more call.
   */
  private suspend fun <T> waitFor(what: () -> T?): T = withTimeout(10_000) { while (what() == null) delay(20); what()!! }

  /** Signs in, chooses the user's one Cloud project (as the chooser's OK does) and waits until onboarding is done. */
  private suspend fun onboard() {
    // Signing in makes the tier service ask for input, which must happen before a project can be
    // chosen.
    Authenticator.current().logIn()
    waitFor { UserTierService.getInstance().currentState.value as? UserTierService.State.UserInput }
    val email = Authenticator.current().loggedInUser!!.email
    AiPluginSettingsProvider.getInstance().updateCaicProject(AiPluginApi.getInstance().listCloudProjects(email).single())
    waitFor { AiPluginOnboardingState.getInstance().currentState.value.takeIf { it == State.ONBOARDED } }
  }

  /**
   * Builds a one-message prompt and joins the text of all content the active model streams back.
   */
  private fun ask(query: String): String = runBlocking {
    val prompt = buildPrompt(project) { userMessage { text(query, emptyList()) } }
    ModelProvider.activeModelProvider().model.generateContent(prompt, GenerationConfig()).toList().joinToString("") { it.text }
  }

  @Test
  fun `a new user signs in, is asked for a Cloud project, is onboarded to the offered tier, and the chat answers once the API is enabled`() = runBlocking<Unit> {
    // Before any sign-in, the plugin's selector is the active authenticator and its model is the
    // active model.
    assertTrue(Authenticator.current() is AiPluginAuthenticatorSelector)
    val onboarding = AiPluginOnboardingState.getInstance()
    assertTrue(ModelProvider.activeModelProvider() is AiPluginModel)
    Authenticator.current().logIn()
    val input = waitFor { UserTierService.getInstance().currentState.value as? UserTierService.State.UserInput }
    // A new user is offered the free tier.
    assertEquals("free-tier", input.currentUserTier?.id)
    waitFor { onboarding.currentState.value.takeIf { it == State.ONBOARDING } }
    // A non-null result means the chooser will not accept having no project selected.
    assertNotNull(GcpProjectSelector().validate(null))

    onboard()
    assertEquals(UserTierService.State.Ready, UserTierService.getInstance().currentState.value)
    assertEquals(ModelProvider.State.Ready, ModelProvider.activeModelProvider().state)
    // Onboarding alone does not enable the API, so the first question is refused with status 403.
    val refused = assertThrows<GoogleJsonResponseException> { ask("Hello") }
    assertEquals(403, refused.statusCode)

    // As the page's button does, on the event thread.
    SwingUtilities.invokeAndWait { GcpProjectSelectionController(project, true).enableAPI(project) }
    // The enablement is awaited through the service's state.
    waitFor { AiPluginApiEnablementService.getInstance().serviceState().takeIf { it == AiPluginApiEnablementService.ServiceState.ENABLED } }
    val answer = ask("What does fun a do?")
    // The answer echoes the query and then opens a kotlin fence; the next check requires the fence
    // to be closed at the end.
    assertTrue(answer.startsWith("What does fun a do?\n\n```kotlin\n// Answered from the request alone\n"), answer)
    assertTrue(answer.trimEnd().endsWith("```"), answer)
  }

  @Test
  fun `@ lists the agents of the user's Cloud project, by the start of their name`() = runBlocking<Unit> {
    onboard()
    // The agents list fills after onboarding, and an empty list counts as not ready yet.
    val agents = waitFor { service<AgentsToolsService>().agentsToolsList.ifEmpty { null } }
    assertEquals(listOf("docs"), agents.map { it.handle })
    // Every reference lookup provider is asked: Do finds the docs agent, shown as Docs, and zz
    // must not find it.
    val found = ReferenceLookupProvider.EP_NAME.extensionList.flatMap { it.getReferencesByPrefix("Do", project) }
    assertEquals(listOf("Docs"), found.map { it.shortName })
    assertNotNull(found.single().icon)
    assertTrue(ReferenceLookupProvider.EP_NAME.extensionList.flatMap { it.getReferencesByPrefix("zz", project) }.none { it.shortName == "Docs" })
  }

  private fun editorEvent(action: AnAction): AnActionEvent {
    // refreshAndFindFileByPath lets the file system see Main.kt, which was written before the host
    // existed.
    val file = fs.refreshAndFindFileByPath(root.resolve("Main.kt").toString())!!
    val editor = host.TextAreaEditor(FileDocumentManager.getInstance().getDocument(file)!!, file, false)
    // Offsets 12 to 23 select fun b() = 2, the second line without its newline.
    SwingUtilities.invokeAndWait { editor.area.select(12, 23) }
    // The context answers only the project, editor and file keys, looked up by data key name.
    val data = DataContext { id ->
      when (id) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.EDITOR.name -> editor
        CommonDataKeys.VIRTUAL_FILE.name -> file
        else -> null
      }
    }
    // The event comes from the editor popup place and carries a copy of the action's presentation.
    return AnActionEvent.createEvent(data, action.templatePresentation.clone(), "EditorPopup", ActionUiKind.NONE, null)
  }

  @Test
  fun `Explain This and Generate Unit Tests on a selection send their query to the chat`() = runBlocking<Unit> {
    // The host's start: the product's start-up shares the context with the chat.
    host.startup(emptyList())
    onboard()
    for ((action, prefix) in listOf(ExplainThisAction() to ExplainThisAction.QUERY_PREFIX, GenerateUnitTestsAction() to GenerateUnitTestsAction.QUERY_PREFIX)) {
      val event = editorEvent(action)
      assertTrue(action.isEnabled(event))
      // Started undispatched, so first() is already collecting when the action sends its request.
      val sent = async(start = CoroutineStart.UNDISPATCHED) { project.service<BotToolWindowService>().sendQueryRequests.first() }
      action.actionPerformed(event)
      // The query sent is the action's prefix followed by the selected text in a plain fence.
      assertEquals("$prefix\n```\nfun b() = 2\n```", withTimeout(10_000) { sent.await() }.displayText)
    }
  }

  @Test
  fun `Ignore Recitation drops the citations of the editor's prompt and its marker`() = runBlocking<Unit> {
    val event = editorEvent(IgnorePromptRecitationAction())
    val editor = event.getData(CommonDataKeys.EDITOR)!!
    // A single citation that covers characters 0 to 5.
    val citations = service<RecitationUtils>().buildPromptCitationsList(listOf(ApiCitation().apply { uri = "https://example.com/licensed.kt"; startIndex = 0; endIndex = 5 }))
    RecitationTrackingService.getInstance(project).addPromptCitations(editor.virtualFile, citations)
    // Rendering attaches a gutter renderer that holds the citations and adds one inlay to the
    // editor.
    service<RecitationGutterService>().render(editor)
    assertEquals(citations, RecitationGutterActionIconRenderer.getRendererForEditor(editor)?.promptCitations)
    assertEquals(1, editor.inlayModel.inlays.size)

    // The action works on the event's editor file and empties that file's prompt citations.
    IgnorePromptRecitationAction().actionPerformed(event)
    assertTrue(RecitationTrackingService.getInstance(project).getPromptCitations(editor.virtualFile).isEmpty())
  }

  @Test
  fun `the product's tool window is made from its descriptor, with no login page provider registered`() = runBlocking<Unit> {
    // The registration with id StudioBot names the factory class, which the host loads and
    // instantiates.
    val registration = host.toolWindows.single { it.getAttribute("id") == "StudioBot" }
    val window = host.Window("StudioBot")
    (host.make(host.load(registration.getAttribute("factoryClass")), null) as ToolWindowFactory).createToolWindowContent(project, window)
    // Content is added asynchronously, so the test waits for the first item.
    assertNotNull(waitFor { window.contentManager.contents.firstOrNull() })
  }

  @Test
  fun `a logged error's Report goes through the registered error reporter and is kept where the crash reports go, with the product's data`() {
    // Reports are files under crash-reports in the system path; the set taken beforehand tells the
    // new report apart.
    val dir = File(PathManager.getSystemPath(), "crash-reports")
    val before = dir.listFiles().orEmpty().toSet()
    LoggedErrors.add("broken", IllegalStateException("broken"))
    val event = LoggedErrors.events.last()
    // Reporting succeeds and removes the event from the logged errors.
    assertTrue(LoggedErrors.report(event, JPanel()))
    assertTrue(event !in LoggedErrors.events)
    // Exactly one new report file must appear.
    val report = (dir.listFiles().orEmpty().toSet() - before).single().readText()
    assertTrue(report.contains("description: No error description"), report)
    assertTrue(report.contains("java.lang.IllegalStateException: broken"), report)
    assertTrue(report.contains("package: com.google.gct.idea"), report)
  }

  @Test
  fun `the chosen Cloud project, the MCP registrations and the password safe's secrets are kept in the config folder for the next start`() = runBlocking<Unit> {
    // The two option files this test causes to be written are deleted in finally, so later tests
    // start without them.
    val options = listOf("aiPluginSettings.xml", "mcp_auth.xml").map { File(PathManager.getConfigPath(), "options/$it") }
    try {
      onboard()
      val chosen = AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()!!
      service<McpApplicationSettings>().setServerAuthData("kept", McpServerAuthData(clientId = "client-kept"))
      McpSecretStore().save("kept_refresh_token", "refresh-kept")
      // Writes the components' state to the config folder.
      ComponentStore.save()
      // The next start makes the components anew, from what was kept.
      assertEquals(chosen, (host.make(AiPluginSettingsProvider::class.java, null) as AiPluginSettingsProvider).getCaicProjectIdStoredInSettings())
      assertEquals("client-kept", (host.make(McpApplicationSettings::class.java, null) as McpApplicationSettings).getServerAuthData("kept")?.clientId)
      // The secret is read back through a new PasswordSafe, under the service name built from
      // McpCredentialStorage and the key.
      assertEquals("refresh-kept", PasswordSafe().get(CredentialAttributes(generateServiceName("McpCredentialStorage", "kept_refresh_token")))?.getPasswordAsString())
    } finally {
      options.forEach { it.delete() }
      // The stored secret is removed even when an assertion fails.
      McpSecretStore().clear("kept_refresh_token")
    }
  }

  @Test
  fun `the MCP Servers page signs in to a server through the registered sign-in service, and out`() = runBlocking<Unit> {
    McpServerStandIn(0).use { server ->
      // The browser follows the authorization server's redirect to the sign-in's callback, which answers it.
      val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
      // get() fails if the answer has no Location header.
      fun next(url: String) = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get()
      // The opener makes two hops by hand, first to the authorization server's answer and then to
      // the callback's.
      BrowserUtil.opener = { next(next(it)) }
      val page = host.configurable(host.configurables.single { it.getAttribute("displayName") == "MCP Servers" }) as McpServersPage
      // The page's widgets are created and used on the event thread.
      onEdt { page.createComponent(); page.serverName.text = "tools"; page.metadataUrl.text = server.metadataUrl; page.signIn.doClick() }
      // Sign-in finishes asynchronously, so the state text is polled on the event thread until it
      // reports the server signed in.
      waitFor { onEdt { page.state.text.takeIf { "tools: signed in" in it } } }
      assertNotNull(CredentialedMcpServersManager.getInstance().servers["tools"])

      onEdt { page.signOut.doClick() }
      // Signing out removes both the server entry and its stored refresh token.
      assertEquals(listOf(null, null), listOf(CredentialedMcpServersManager.getInstance().servers["tools"], McpSecretStore().retrieve("tools_refresh_token")))
      assertTrue("Not signed in" in page.state.text, page.state.text)
    }
  }

  @Test
  fun `a code fence split across answers still opens and closes a block of its own`() = runBlocking<Unit> {
    // The three backticks of the opening fence are split, two in the first piece and one in the
    // second.
    val pieces = listOf("Here:\n``", "`kotlin\nval x = 1\n```\nDone")
    val contents = flowOf(*pieces.map { GenerateChatResponse().apply { markdown = it } }.toTypedArray()).mergeCodeBlocksAndConvertToTextContent().toList()
    // The prose before and after comes out as separate contents, with the code block whole in
    // between.
    assertEquals(listOf("Here:\n", "```kotlin\nval x = 1\n```", "\nDone"), contents.map { (it as Content.TextContent).text })
    // No content carries citations.
    assertNull(contents.firstOrNull { (it as Content.TextContent).citations.isNotEmpty() })
  }
}
