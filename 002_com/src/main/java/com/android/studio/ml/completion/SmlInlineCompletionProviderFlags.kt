package com.android.studio.ml.completion

import com.intellij.openapi.extensions.ExtensionPointName

/** Provides inline completion flag values, read from the first registered extension. */
interface SmlInlineCompletionProviderFlags {
  fun isCesTelemetryEnabled(): Boolean

  fun isFileContextEnabled(): Boolean

  /**
   * Only the first registered extension is read; with none registered, every flag is false.
   */
  companion object {
    val EP_NAME: ExtensionPointName<SmlInlineCompletionProviderFlags> =
      ExtensionPointName.create(
        "com.android.sml.inlineCompletionFlags"
      )

    fun isCesTelemetryEnabled() =
      EP_NAME.extensionList.firstOrNull()?.isCesTelemetryEnabled()
        ?: false // Default to false if this interface is not registered.

    fun isFileContextEnabled() =
      EP_NAME.extensionList.firstOrNull()?.isFileContextEnabled() ?: false
  }
}
