package com.android.studio.ml

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Provides product branding information that varies among ML product variants.
 *
 * Only the first registered provider is used.
 */
interface ProductBrandingProvider {

    /**
     * Whether or not the product is a preview version.
     */
    val isPreview: Boolean

    /**
     * The name of the product, used for branding.
     */
    val productName: String

    /**
     * The welcome message displayed in the chat.
     */
    val chatWelcomeMessage: String

    /**
     * The information displayed when opening chat UI.
     * If null, the default chat welcome content is used.
     */
    fun getChatWelcomeInformation(): ChatWelcomeInformation? = null

    /**
     * The list of sample queries shown in a chat window.
     */
    val sampleQueries: List<String>

    /**
     * Documentation URL of the product.
     */
    val documentationUrl: String

    /**
     * URL for release notes.
     */
    fun getReleaseNotesUrl(): String = ""

    /**
     * Product name prefix that should be used in context of the code completion status bar.
     */
    val completionStatusProductPrefix: String

    /**
     * HTML-formatted message to indicate that the product is experimental.
     * This is used by the UI to inform the user that some features may be unstable or subject to change.
     */
    fun getExperimentalNoticeHtml(): String = SmlBundle.message("sml.studiobot.timeline.experimentalNotice.html")

    /**
     * Markdown-formatted message to indicate that the product is experimental.
     * This is used by the UI to inform the user that some features may be unstable or subject to change.
     */
    fun getExperimentalNoticeMarkdown(): String = SmlBundle.message("sml.studiobot.timeline.experimentalNotice.markdown")

    /**
     * Returns the sign-in text to display for the login button.
     */
    fun getSignInText(): String = SmlBundle.getMessage("sml.completion.statusBarWidget.loginAction.text.login")

    /**
     * Returns the text to be displayed in the bottom timeline banner, or null if the banner should not be shown.
     *
     * @param studioBotFlags The feature flags for the current Studio environment.
     * @param productVariant The specific variant of the Studio Bot product.
     * @return The banner text, or null if the banner is disabled.
     */
    fun bottomTimelineTierBannerText(
        studioBotFlags: StudioBotFlags,
        productVariant: ProductVariant,
    ): String?

    companion object {
        /**
         * Note: currently it searches for the first provider to use.
         */
        val EP_NAME = ExtensionPointName.create<ProductBrandingProvider>("com.android.sml.productBrandingProvider")

        // Only the earliest registered provider is used and later registrations are ignored.
        fun getInstance(): ProductBrandingProvider {
            // This falls back to DefaultProductBrandingProvider when none is registered, so the
            // result is never null.
            return EP_NAME.extensionList.firstOrNull() ?: DefaultProductBrandingProvider
        }
    }
}
