/*
 * Checks how ModelProvider chooses the active provider and the enterprise provider, how
 * ActiveModelProviderImpl follows the product variant, how metrics and feedback reach their
 * reporters, and when StudioBot counts as available. The constructor builds a MockApplication and
 * registers StudioBot and the Active service. It then registers the four providers and one
 * Recorder on their extension points, so free is always the first registered provider. Tests that
 * change the active-provider registry key set it back to an empty value at their end, so later
 * tests start from the same key value. The companion swaps the logger factory once, so info
 * messages are kept in logged.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.mock.MockApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.DefaultLogger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.Test

class ModelProviderTest {
  /**
   * A provider whose model and completion model throw when read, so a test fails if it reaches
   * them. It records every reported client event in reported, and its state is writable so a test
   * can move it out of Ready.
   */
  private open class Provider(override val id: String, override val supportsEnterpriseTier: Boolean = false) : ModelProvider {
    val reported = mutableListOf<ChatBotEvent>()
    override val model: Model get() = error("no model")
    override val completionModel: CompletionModel get() = error("no completion")
    override var state: ModelProvider.State = ModelProvider.State.Ready
    override fun isEnabled() = true
    override fun isGeoLocked() = false
    override fun reportClientEvent(event: ChatBotEvent) { reported += event }
  }

  /**
   * Puts events of all eight kinds into one list in call order, so a test can check both which
   * events arrived and that nothing else did.
   */
  private class Recorder : MetricsReporter {
    val events = mutableListOf<Any>()
    override fun logCompletionEvent(event: CompletionEvent) { events += event }
    override fun logTransformEvent(event: TransformEvent) { events += event }
    override fun logChatBotEvent(event: ChatBotEvent) { events += event }
    override fun logConfigurationEvent(event: ConfigurationEvent) { events += event }
    override fun logAiExcludeEvent(event: AiExcludeEvent) { events += event }
    override fun logGeolocationEvent(event: GeolocationEvent) { events += event }
    override fun logTestScenarioEvent(event: StudioTestScenarioEvent) { events += event }
    override fun logPromptLibraryEvent(event: PromptLibraryEvent) { events += event }
  }

  /** Notified of provider switches, as the IDE's active provider service is. */
  private class Active(override val modelProvider: MutableStateFlow<ModelProvider>) : ActiveModelProvider, ActiveModelProviderChangeNotifier {
    /**
     * Reads the active provider again on each change notice and publishes it in the flow, so tests
     * can see what a switch made active.
     */
    override fun notifyActiveModelProviderChange() { modelProvider.value = ModelProvider.activeModelProvider() }
  }

  /**
   * Registration order matters: free is registered first, so it is the fallback, and business is
   * the first provider that supports the enterprise tier.
   */
  private val free = Provider("com.example.FreeModel")
  private val business = Provider("com.example.BusinessModel", supportsEnterpriseTier = true)
  private val devMode = DevModeModelProvider()
  private val chosen = Provider("com.example.ChosenModel")
  private val recorder = Recorder()
  private val active = Active(MutableStateFlow(free))

  /**
   * JUnit Jupiter creates a new instance for each test method by default, so each test gets a
   * fresh MockApplication, fresh providers and a fresh recorder.
   */
  init {
    val disposable = Disposer.newDisposable()
    val application = MockApplication(disposable)
    ApplicationManager.setApplication(application, disposable)
    application.registerService(StudioBot::class.java, StudioBot())
    // Tests read active.modelProvider to see what a provider switch publishes.
    application.registerService(ActiveModelProvider::class.java, active)
    // The extension point is declared before any extensions are added, because an extension can
    // only be registered on a point the area knows. Each extension is tied to disposable.
    fun <T : Any> register(ep: ExtensionPointName<T>, type: Class<T>, vararg extensions: T) {
      CoreApplicationEnvironment.registerExtensionPoint(application.extensionArea, ep.name, type)
      extensions.forEach { application.extensionArea.getExtensionPoint<T>(ep.name).registerExtension(it, disposable) }
    }
    register(ModelProvider.EP_NAME, ModelProvider::class.java, free, business, devMode, chosen)
    register(MetricsReporter.EP_NAME, MetricsReporter::class.java, recorder)
  }

  companion object {
    /**
     * Lives in the companion, so all test instances share it, and it only grows; assertions
     * therefore check membership rather than the whole list.
     */
    private val logged = mutableListOf<String>()

    init {
      // Replaces the logger factory before any test runs, so every info message from a logger
      // created afterwards is kept in logged as text; a null message becomes "null".
      Logger.setFactory { category -> object : DefaultLogger(category) { override fun info(message: String?) { logged += "$message" } } }
    }
  }

  @Test
  fun `the registry key picks the active provider, else the first registered, and the enterprise one is the first that supports it`() {
    // With no provider chosen, the first registered provider is active, and the first one with
    // supportsEnterpriseTier is the enterprise provider.
    assertSame(free, ModelProvider.activeModelProvider())
    assertSame(business, ModelProvider.enterpriseTierProvider())
    // The test expects setActiveModelProvider to notify the registered service, so active's flow
    // then holds business.
    ModelProvider.setActiveModelProvider(business)
    assertSame(business, active.modelProvider.value)
    // For the id com.example.BusinessModel, the expected name is Business.
    assertEquals("Business", ModelProvider.activeModelProviderName)
    // A provider that is not registered cannot become active, so the lookup falls back to free.
    ModelProvider.setActiveModelProvider(Provider("com.example.Unregistered"))
    assertSame(free, ModelProvider.activeModelProvider())
    // A key naming devMode's id makes devMode active.
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("com.android.studio.ml.DemoModel")
    assertSame(devMode, ModelProvider.activeModelProvider())
    // Resets the key so later tests see no chosen provider.
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("")
  }

  @Test
  fun `the variant's provider follows the product variant, and a provider chosen by the user or the registry key stays active`() {
    val variant = MutableStateFlow(ProductVariant.Free)
    // The instance is created only for what it does on construction. With Unconfined, its reaction
    // to each variant change can run directly on the thread that sets the value, so the next
    // assertions can check it without waiting.
    ActiveModelProviderImpl(CoroutineScope(Dispatchers.Unconfined), object : ActiveProductVariantProvider { override val currentVariant = variant })
    // Switching to the business variant should make the enterprise provider active.
    variant.value = ProductVariant.GeminiForBusinesses
    assertSame(business, ModelProvider.activeModelProvider())
    // Once a provider is chosen, going back to Free must not replace it.
    ModelProvider.setActiveModelProvider(chosen)
    variant.value = ProductVariant.Free
    assertSame(chosen, active.modelProvider.value)
    Registry.get(ModelProvider.ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue("")
  }

  @Test
  fun `events reach the active provider's reporter, which logs them, and every registered reporter`() {
    val event = PromptLibraryEvent.PromptLibraryUpdate(3)
    // The event should reach recorder exactly once, so events must equal a one-element list. An
    // info line with its text should also appear in logged.
    MetricsReporter.getInstance().logPromptLibraryEvent(event)
    assertEquals(listOf<Any>(event), recorder.events)
    assertTrue("Metrics event: $event" in logged)
  }

  @Test
  fun `feedback is rated only for traced answers, and sent to the metrics and the active provider`() {
    // Validity depends on the metadata: SmlMetadata.NONE gives an invalid model, and a trace id of
    // 7 gives a valid one.
    val untraced = MessageFeedbackModel.createInstance(SmlMetadata.NONE)
    val traced = MessageFeedbackModel.createInstance(SmlMetadata(traceId = 7))
    assertFalse(untraced.isValid)
    assertTrue(traced.isValid)
    traced.onDownvoteClick()
    assertEquals(MessageFeedbackModel.Rating.Downvoted, traced.rating.value)
    val feedback = ChatBotEvent.UserFeedback(traced.metadata, traced.rating.value, ChatBotEvent.IssueType.WRONG_ANSWER)
    // Submitting should call reportClientEvent on free, the active provider, and also log the
    // event through the metrics reporters, where recorder sees it.
    traced.onSubmitFeedback(feedback)
    assertEquals(listOf(feedback), free.reported)
    assertTrue(feedback in recorder.events)
  }

  @Test
  fun `the assistant is available only while the active provider is ready, and error chunks read as their error`() {
    val studioBot = StudioBot.getInstance()
    assertTrue(studioBot.isAvailable)
    // An Onboarding state on the active provider makes the assistant unavailable. Ready is
    // restored before the checks that follow.
    free.state = ModelProvider.State.Onboarding()
    assertFalse(studioBot.isAvailable)
    free.state = ModelProvider.State.Ready
    val error = ModelError.Error("Quota", "Try again tomorrow.", listOf("SubmitFeedback"))
    // An error chunk's text is the error's second argument, not its first.
    assertEquals("Try again tomorrow.", SmlConversation.ErrorChunk(error, SmlMetadata.NONE).text)
    // This handler turns the exception into no model error at all.
    assertNull(NullErrorHandler.convertExceptionToModelError(IllegalStateException()))
    val topic = ChunkAction.BrowseTopicAction("Compose", "https://example.com", SmlConversation.EndOfMessage(SmlMetadata.NONE))
    // The follow-up action kind is read from the type of the chunk action.
    assertEquals(ChatBotEvent.FollowUpAction.BROWSE_TOPIC, ChatBotEvent.FollowUpAction.fromChunkAction(topic))
  }
}
