package com.android.studio.ml

import com.android.studio.ml.bot.StudioBotFlags

/** What the chat shows when no product registers its own branding: the plug-in's name and no extras. */
object DefaultProductBrandingProvider : ProductBrandingProvider {
  override val isPreview: Boolean get() = false
  override val productName: String get() = SmlBundle.message("sml.aiplugin.product.name.default")
  override val chatWelcomeMessage: String get() = ""
  override val sampleQueries: List<String> get() = emptyList()
  override val documentationUrl: String get() = ""
  override val completionStatusProductPrefix: String get() = productName

  override fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, productVariant: ProductVariant): String? = null
}

/** What the chat shows on opening in place of its default welcome. */
class ChatWelcomeInformation
