package com.android.studio.ml.enterprise.login

import com.android.studio.ml.ActiveProductVariantProvider
import com.android.studio.ml.ApplicableProductVariantProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ProductVariant
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn

/**
 * Controller of the Gemini in Android Studio login page.
 *
 * This is responsible to manage which sub-page of the Gemini login page should be shown.
 */
class GiasLoginPageController(
    private val appSettings: StudioBotAppSettings = service<StudioBotAppSettings>(),
    parentDisposable: Disposable = service<LoginPageProviderDisposable>(),
    activeProductVariantProvider: ActiveProductVariantProvider = ActiveProductVariantProvider.getInstance(),
    private val authenticator: Authenticator = Authenticator.current(),
    coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : Disposable {
    enum class LoginPage {
        /**
         * The login page that prompts the user to authorize the related APIs.
         *
         * This page is shown when the current signed-in user isn't authorized.
         */
        AuthorizeApis,

        /**
         * The login page that prompts the user to choose a product variation to use for Gemini in
         * Android Studio.
         */
        DasherProductVariationSelection,

        /**
         * The login page that prompts the user to choose a Google Cloud Project.
         */
        DasherProjectSelection,
    }

    /**
     * SupervisorJob keeps a failing logIn launch from cancelling the combine collector that drives
     * the page state.
     */
    private val scope =
        CoroutineScope(coroutineDispatcher + SupervisorJob() + CoroutineName(javaClass.name))
    /**
     * Seeded synchronously so isComplete has a value before the combine collector first runs. That
     * collector then recomputes it using the product variant.
     */
    private val _isComplete =
        MutableStateFlow(authenticator.isAuthorized() && appSettings.onboardingCompleted)
    internal val isComplete: StateFlow<Boolean> = _isComplete.asStateFlow()
    internal val currentVariant: StateFlow<ProductVariant> = activeProductVariantProvider.currentVariant
    internal val authState: StateFlow<Authenticator.AuthState> = authenticator.authenticationState
    private val _currentPage = MutableStateFlow(LoginPage.AuthorizeApis)
    internal val currentPage: StateFlow<LoginPage> = _currentPage.asStateFlow()
    // The same as setPage and setDasherProductVariant, for callers that assign.
    @set:JvmName("assignPage") internal var page by _currentPage::value
    @set:JvmName("assignDasherProductVariant") internal var dasherProductVariant by appSettings::productVariant

    init {
        // Ties this controller to the parent, so disposing the parent cancels the scope.
        Disposer.register(parentDisposable, this)
        combine(
                authenticator.authenticationState,
                activeProductVariantProvider.currentVariant,
            ) { authState, productVariant ->
                if (!authState.hasAuthorized || appSettings.productVariant == null) {
                    // Any auth or variant change without authorization, or with no stored product
                    // variant, sends the user back to the first page. Otherwise the page chosen
                    // through setPage is kept.
                    _currentPage.value = LoginPage.AuthorizeApis
                }
                _isComplete.value = computeIsComplete(authState, productVariant)
            }
            .launchIn(scope)
    }

    internal fun logIn() {
        // Returns at once. The login runs on scope and is cancelled on dispose.
        scope.launch { authenticator.logIn() }
    }

    /**
     * Overrides the computed value only until the next auth or variant emission recomputes it.
     */
    internal fun setIsComplete(complete: Boolean) {
        _isComplete.value = complete
    }

    internal fun setPage(page: LoginPage) {
        _currentPage.value = page
    }

    internal fun setDasherProductVariant(variant: ProductVariant) {
        appSettings.productVariant = variant
    }

    private fun computeIsComplete(
        authState: Authenticator.AuthState,
        productVariant: ProductVariant,
    ): Boolean {
        val authorizedAndOnboarded = authState.hasAuthorized && appSettings.onboardingCompleted
        return when (productVariant) {
            // No variant has been settled yet, so login can't be complete.
            ProductVariant.Unknown,
            ProductVariant.DasherUserChoice -> false
            ProductVariant.Free -> authorizedAndOnboarded
            // The project check reads the applicable variant: only a Dasher user, who picks the
            // variant, must also pick a project.
            ProductVariant.GeminiForBusinesses ->
                authorizedAndOnboarded && dasherUserSelectedProject()
        }
    }

    /**
     * Returns true unless the applicable variant is DasherUserChoice (the user picks the variant) and
     * no project has been selected yet.
     */
    private fun dasherUserSelectedProject() =
        ApplicableProductVariantProvider.current().currentVariant.value != ProductVariant.DasherUserChoice ||
            AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings() != null

    override fun dispose() {
        scope.cancel("Disposing")
    }
}
