/*
 * Provides branding strings and settings for the product, mostly read from SmlBundle each time a
 * property is accessed. The sample queries depend on whether the Compose tool window UI is used,
 * and a timeline banner is returned only for business users when a flag allows it.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.ProductVariant
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.application.ApplicationInfo

class GeminiInStudioBranding : ProductBrandingProvider {

  override val isPreview: Boolean
    get() = true

  override val productName: String
    get() = SmlBundle.message("sml.aiplugin.product.name.default")

  /**
   * The running IDE's version name is filled into the welcome message template.
   */
  override val chatWelcomeMessage: String
    get() =
      SmlBundle.message(
        "sml.studiobot.timeline.emptyState.instructions.html",
        ApplicationInfo.getInstance().versionName,
      )

  /**
   * The package-level list is named in full because the bare name sampleQueries would resolve to
   * this property and call itself.
   */
  override val sampleQueries: List<String>
    get() = if (StudioBotFlags.isComposeToolWindowUiUsed) sampleQueriesCompose else com.android.studio.ml.aida.sampleQueries

  override val documentationUrl: String
    get() = ""

  override val completionStatusProductPrefix: String
    get() = SmlBundle.message("sml.completion.statusBarWidget.displayName")

  override fun bottomTimelineTierBannerText(
    studioBotFlags: StudioBotFlags,
    productVariant: ProductVariant,
  ): String? {
    // Only Gemini for Businesses users get a banner, and only when enterprise support is enabled
    return when {
        studioBotFlags.supportGiasEnterprise() &&
          productVariant == ProductVariant.GeminiForBusinesses -> {
          SmlBundle.message("sml.studiobot.timeline.enterpriseBanner")
        }
        else -> null
      }
  }
}
