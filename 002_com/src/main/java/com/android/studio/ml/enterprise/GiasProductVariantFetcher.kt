/*
 * Works out which product variant the signed-in user has and publishes it through a state flow.
 * The init block collects the authenticator's authentication state. On each new state it compares
 * it with the previous one and clears the variant stored in app settings when a previously
 * authorized user is no longer logged in or the email changes, then calls refreshVariant.
 * refreshVariant checks feature flags and authorization first, otherwise asks loadCodeAssist for
 * the user's tier, falls back to the stored variant on failure, reports a metric, stores the
 * result except DasherUserChoice, and finally updates the flow.
 */
package com.android.studio.ml.enterprise

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ProductVariant
import com.android.studio.ml.StudioBotLoginFeature
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.StudioBotFlags.Companion.DasherAccountSupportMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.gct.login2.LoginFeature
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.runningReduce
import org.jetbrains.annotations.TestOnly

@StabilityInferred(parameters = 0)
class GiasProductVariantFetcher
@TestOnly
constructor(scope: CoroutineScope, dispatcher: CoroutineDispatcher) : ProductVariantFetcher {
    @Suppress("unused") constructor(scope: CoroutineScope) : this(scope, Dispatchers.Default)

    // Starts as Unknown until the first refresh finishes; only refreshVariant writes it, and
    // callers receive the read-only view below.
    private val _currentVariant: MutableStateFlow<ProductVariant> = MutableStateFlow(ProductVariant.Unknown)
    private val currentVariant: StateFlow<ProductVariant> = _currentVariant.asStateFlow()
    private val log = Logger.getInstance(GiasProductVariantFetcher::class.java)

    init {
        // The collection lasts as long as the given scope. runningReduce emits the first state
        // without calling the lambda, so the first state only triggers a refresh, while each later
        // state goes through the clearing check and then a refresh.
        scope.launch(dispatcher) {

            // clear stored variant when the account is cleared or changes
            Authenticator.current()
                .authenticationState
                // runningReduce makes it give us the (old, new) state pair.
                .runningReduce { old, new ->
                    if (
                        // we could only forget our variant if we knew what it was first (i.e.
                        // previously authorized)
                        old.hasAuthorized &&
                            !new.hasLoggedIn ||
                            // or if the user changed to a new one
                            old is Authenticator.AuthState.HasProfileInfo &&
                                new is Authenticator.AuthState.HasProfileInfo &&
                                old.userInfo.email != new.userInfo.email
                    ) {
                        service<StudioBotAppSettings>()
                            .productVariant = null
                    }
                    // Returning the new state makes it the old value for the next comparison.
                    new
                }
                .onEach { refreshVariant() }
                .collect()
        }
    }

    override fun getCurrentVariant(): StateFlow<ProductVariant> {
        return currentVariant
    }

    internal suspend fun refreshVariant() {
        log.debug("Refreshing variants")

        // With enterprise support off, the user is Free; the method returns before the metric is
        // logged or anything is stored.
        if (!StudioBotFlags.supportGiasEnterprise()) {
            _currentVariant.value = ProductVariant.Free
            return
        }
        // No network call is made here, and the stored variant in settings is left unchanged.
        if (!Authenticator.current().isAuthorized()) {
            log.debug("User is not authorized")
            _currentVariant.value = ProductVariant.Unknown
            return
        }

        // In Always mode the server query is skipped, and the method returns before the metric and
        // storage steps.
        if (StudioBotFlags.supportGiasDasherAccounts() == DasherAccountSupportMode.Always) {
            _currentVariant.value = ProductVariant.DasherUserChoice
            return
        }

        val variant =
            try {
                val aiPluginApi = service<AiPluginApi>()
                val loadCodeAssistRequest =
                    LoadCodeAssistRequest().apply { setMetadata(PluginInfoUtil.buildClientMetadata()) }
                log.info("Request to loadCodeAssist: ${loadCodeAssistRequest.toPrettyString()}")
                val res: LoadCodeAssistResponse = aiPluginApi.loadCodeAssist(loadCodeAssistRequest)
                log.info("Response from loadCodeAssist: ${res.toPrettyString()}")
                // The branches are checked in order. Example: in Auto mode, with no current tier
                // and every allowed tier requiring a user-defined project, the result is
                // DasherUserChoice. A current tier with a user-defined project gives
                // GeminiForBusinesses, and anything else gives Free.
                when {
                    StudioBotFlags.supportGiasDasherAccounts() == DasherAccountSupportMode.Auto &&
                        res.isUnlicensedDasher() -> ProductVariant.DasherUserChoice
                    res.currentTier
                        ?.userDefinedCloudaicompanionProject == true ->
                        ProductVariant.GeminiForBusinesses
                    else -> ProductVariant.Free
                }
            } catch (e: Exception) {
                // On any exception the previously stored variant is reused. If nothing is stored,
                // a logged-in user falls back to Free and anyone else to Unknown.
                service<StudioBotAppSettings>()
                    .productVariant
                    ?.also {
                        log.warn("Failed to fetch user tier; falling back to stored variant $it", e)
                    } // earlier logins may not have the OAuth scope needed to fetch the user tier
                    ?: if (LoginFeature.feature<StudioBotLoginFeature>().isLoggedIn
                    ) {
                        log.warn(
                            "Failed to fetch user tier as the user does not have the Cloud OAuth scope; falling back to Free",
                            e,
                        )
                        ProductVariant.Free
                    } else {
                        log.warn("Failed to fetch user tier; falling back to Unknown", e)
                        ProductVariant.Unknown
                    }
            }
        log.debug("Variant determined from loadCodeAssist: $variant")

        // Logged for every variant that reaches this point, including fallbacks from the catch
        // block.
        MetricsReporter.getInstance()
            .logConfigurationEvent(ConfigurationEvent(productVariant = variant))

        // Don't store the variant for unlicensed dasher accounts.
        if (variant != ProductVariant.DasherUserChoice) {
            log.debug("Storing fetched product variant")
            service<StudioBotAppSettings>()
                .productVariant = variant
        }
        // The flow is set last, so by the time collectors see a non-Dasher value it has already
        // been written to settings.
        _currentVariant.value = variant
    }

    // Returns true only when there is no current tier and at least one allowed tier exists, all of
    // which require a user-defined project. A null or empty allowedTiers gives false.
    private fun LoadCodeAssistResponse.isUnlicensedDasher(): Boolean {
        val noCurrentLicense = this.currentTier == null
        val allowedTiers = this.allowedTiers
        val allAllowedTiersRequireSpecifiedProject =
            allowedTiers != null &&
                allowedTiers.isNotEmpty() &&
                allowedTiers.all { it.userDefinedCloudaicompanionProject == true }
        return noCurrentLicense && allAllowedTiersRequireSpecifiedProject
    }
}
