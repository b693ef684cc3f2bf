/*
 * Supplies inline completion flag values from two StudioFlags entries. Each call reads the flag
 * afresh, because nothing is cached here.
 */
package com.android.studio.ml.completion

import com.android.tools.idea.flags.StudioFlags

/** [SmlInlineCompletionProviderFlags] implementation that delegates to [StudioFlags]. */
class SmlInlineCompletionProviderFlagsImpl : SmlInlineCompletionProviderFlags {
  override fun isCesTelemetryEnabled() =
    StudioFlags.STUDIOBOT_INLINE_CODE_COMPLETION_CES_TELEMETRY_ENABLED.get()

  override fun isFileContextEnabled() =
    StudioFlags.STUDIOBOT_INLINE_CODE_COMPLETION_FILE_CONTEXT_ENABLED.get()
}
