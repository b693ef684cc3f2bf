package com.android.studio.ml

/** The branding of the assistant's links in other tools' views. */
object DefaultBrandingProviderFactory {
  class LinkBranding(val askText: String)

  /** The first-party assistant's branding. */
  fun forFirstParty() = LinkBranding(SmlBundle.message("sml.studiobot.ask.generic.text"))
}
