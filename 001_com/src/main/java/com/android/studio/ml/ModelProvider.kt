package com.android.studio.ml

import com.android.studio.ml.bot.ui.compose.timeline.querybox.ReferenceLookupProvider
import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.annotations.ApiStatus

/**
 * An extension point for providing the [Model] used by Studio Bot.
 */
interface ModelProvider {

    /**
     * The ID of this model provider. This should be a unique string identifier for the model
     * provider, typically in the format "com.mycompany.MyModelProvider".
     */
    val id: String

    /**
     * The display name for this model provider.
     *
     * By default, this is derived from [id] by taking the text after the last '.'
     * and removing suffix "Model".
     *
     * For example, "com.mycompany.MyModelProvider" would result in "MyModelProvider".
     */
    fun displayName(): String = id.substringAfterLast('.').removeSuffix("Model")

    /**
     * Creates an [OnboardingProvider] for this model.
     *
     * The [OnboardingProvider] is responsible for guiding the user through the initial setup and
     * configuration of this model provider.
     *
     * @param project The current [Project] context.
     * @return An instance of [OnboardingProvider]; [NoOnboardingProvider] by default.
     */
    fun createOnboardingProvider(project: Project): OnboardingProvider {
        // By default no onboarding steps are shown for this provider.
        return NoOnboardingProvider
    }

    /**
     * Whether this model provider supports the enterprise tier.
     * The first model provider in the list with this flag set to true will be used as the Enterprise
     * tier model provider.
     */
    val supportsEnterpriseTier: Boolean
        get() = false

    /**
     * Returns a list of configurable contributors for this model provider.
     * This allows the model provider to contribute custom configuration UI to the
     * general Studio Bot settings.
     */
    fun configurableContributors(): List<ConfigurableContributor> {
        return emptyList()
    }

    /**
     * Returns the [MetricsReporter] for this model provider.
     */
    fun metricsReporter(): MetricsReporter {
        return IdeaLogMetricsReporter
    }

    /**
     * Returns the [Model] to use for Studio Bot chat requests.
     */
    val model: Model

    /**
     * Returns the [CompletionModel] to use for code completion requests.
     */
    val completionModel: CompletionModel

    /**
     * Returns the [TransformService] to use for transformation requests.
     * The default implementation of [TransformService] is not implemented and will fail all requests.
     */
    val transformService: TransformService
        get() = NotImplementedTransformService

    /**
     * Returns the [CitationHandler] to use.
     */
    fun getCitationHandler(): CitationHandler = NoOpCitationHandler

    /**
     * The [ErrorHandler] to use.
     */
    val errorHandler: ErrorHandler
        get() = NullErrorHandler

    /**
     * Returns a [Flow] providing potential issues related to the model that should be
     * presented to the user.
     */
    val modelIssueFlow: Flow<ModelIssue>
        get() = MutableStateFlow(ModelIssue.None)

    /**
     * Returns a [PrivacyOptOutSubmitter] for the [ModelProvider].
     */
    fun getPrivacyOptOutSubmitter(): PrivacyOptOutSubmitter? = null

    /**
     * Returns a list of [ReferenceLookupProvider] to handle the requests using symbolic
     * reference lookups (e.g. links, icons, images) in the response of the [model].
     *
     * @see ReferenceLookupProvider
     */
    fun getReferenceLookupProviders(): List<ReferenceLookupProvider> = emptyList()

    /**
     * The default ignores every event; providers override this to record chat events.
     */
    fun reportClientEvent(event: ChatBotEvent) {}

    /**
     * Null means no completion events are delivered to this provider.
     */
    val completionEventListener: SmlCodeCompletionEventListener?
        get() = null

    /**
     * Null means no code-edit events are delivered to this provider.
     */
    val codeEditedListener: SmlCodeEditedListener?
        get() = null

    /**
     * Null means no code-added events are delivered to this provider.
     */
    val codeAddedListener: SmlCodeAddedListener?
        get() = null

    /**
     * Returns whether the model provider is enabled.
     */
    fun isEnabled(): Boolean

    /**
     * Whether the model provider is geolocked.
     */
    fun isGeoLocked(): Boolean

    /**
     * The state of the model provider.
     */
    val state: State

    /**
     * The sealed hierarchy lets callers exhaustively match Ready, Onboarding and
     * MissingRequirements.
     */
    sealed interface State {
        object Ready : State
        /**
         * statusMessage is optional; null means no status text accompanies onboarding.
         */
        class Onboarding(
            val statusMessage: String? = null,
        ) : State

        class MissingRequirements(
            val shortDescription: String,
            val detailedDescription: String,
        ) : State
    }

    /**
     * Returns the HTML content for the welcome text.
     * If null, the default one is used.
     */
    @Deprecated(
        message = "Use OnboardingProvider to customize the onboarding",
    )
    /**
     * Returning null keeps the default welcome text.
     */
    @ApiStatus.ScheduledForRemoval
    fun getWelcomeTextHtmlOverride(): String? = null

    /**
     * Returns the HTML content for the privacy policy.
     * If null, the default one is used.
     */
    @Deprecated(
        message = "Use OnboardingProvider to customize the onboarding",
    )
    /**
     * Returning null keeps the default privacy policy.
     */
    @ApiStatus.ScheduledForRemoval
    fun getPrivacyPolicyHtmlOverride(): String? = null

    companion object {
        /** Registry key for saving the active model provider. */
        const val ACTIVE_MODEL_PROVIDER_REGISTRY_KEY = "com.android.studio.ml.activeModel"

        /**
         * Extensions registered here form an ordered list. Both the default and the enterprise
         * provider are picked by position in it.
         */
        val EP_NAME: ExtensionPointName<ModelProvider> =
            ExtensionPointName.create("com.android.sml.model")

        /**
         * Returns the currently active model provider.
         *
         * If no model provider is explicitly set, or if the set provider is not found,
         * this function returns the [defaultModelProvider].
         *
         * @return The active [ModelProvider].
         */
        fun activeModelProvider(): ModelProvider {
            // A blank registry value and an id that matches no registered provider both fall back
            // to the default. If no provider is registered, this throws through
            // defaultModelProvider().
            val activeModelId = Registry.stringValue(ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
            if (activeModelId.isNotBlank()) {
                getProviderById(activeModelId)?.let {
                    return it
                }
            }
            return defaultModelProvider()
        }

        /**
         * Returns the Enterprise tier model provider.
         *
         * If no provider is available that supports enterprise tier, this function returns null.
         *
         * @return The enterprise tier [ModelProvider].
         */
        fun enterpriseTierProvider(): ModelProvider? {
            // Registration order decides the enterprise provider: the earliest one with
            // supportsEnterpriseTier wins. This is null if none qualifies.
            return EP_NAME.extensionList.firstOrNull { it.supportsEnterpriseTier }
        }

        /**
         * Returns the default model provider, which is the first registered one.
         *
         * @return The default [ModelProvider].
         */
        fun defaultModelProvider(): ModelProvider {
            // first() throws NoSuchElementException when no provider is registered. Registration
            // order therefore decides the default.
            return EP_NAME.extensionList.first()
        }

        /**
         * Returns the model provider with the given ID, or null if not found.
         *
         * @param id The ID of the model provider to retrieve.
         * @return The [ModelProvider] with the given ID, or null if not found.
         */
        fun getProviderById(id: String?): ModelProvider? {
            // find returns the first match, so if two providers share an id the one registered
            // earlier wins. A null id never matches, because id is non-null.
            return EP_NAME.extensionList.find { it.id == id }
                // The demo model ID resolves to the dev mode provider.
                ?: if (id == "com.android.studio.ml.DemoModel") getProviderById(DevModeModelProvider().id) else null
        }

        /**
         * Sets the active model provider.
         *
         * @param model The model provider to set as active.
         */
        internal fun setActiveModelProvider(model: ModelProvider) {
            // The registry is written before listeners are notified, so a listener that calls
            // activeModelProvider() already sees the new id. Listeners are notified even when the
            // id is unchanged.
            Registry.get(ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(model.id)

            // If the ActiveModelProvider service is not a change notifier, the safe cast yields
            // null and no notification is sent.
            val eventListener = service<ActiveModelProvider>() as? ActiveModelProviderChangeNotifier
            eventListener?.notifyActiveModelProviderChange()
        }

        /**
         * Returns the display name of the current active model provider.
         */
        val activeModelProviderName: String
            get() {
                // This is recomputed on every access from the registry, so it follows provider
                // switches without caching.
                return activeModelProvider().displayName()
            }
    }
}
