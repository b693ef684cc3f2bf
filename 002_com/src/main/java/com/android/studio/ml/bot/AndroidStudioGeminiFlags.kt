/*
 * Answers the StudioBotFlags queries for Android Studio, mostly by calling get() on a matching
 * StudioFlags entry each time a method is called. A few answers are fixed constants. One answer
 * comes from the active product variant and one from a JVM system property. Several UI features
 * are also turned off while a screen reader is active. The class keeps no mutable state, and the
 * Dasher support mode is translated one to one into the StudioBotFlags companion enum.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ActiveProductVariantProvider
import com.android.studio.ml.ProductVariant
import com.android.tools.idea.flags.StudioFlags
import com.intellij.util.ui.accessibility.ScreenReader

/**
 * Defines Android Studio specific flags.
 */
class AndroidStudioGeminiFlags : StudioBotFlags {
  override fun areDeferredMultilineCompletionsEnabled(): Boolean =
    StudioFlags.STUDIOBOT_INLINE_CODE_COMPLETION_DEFERRED_MULTILINE_SUGGESTIONS_ENABLED.get()

  override fun isAttachmentSupportEnabled(): Boolean =
    StudioFlags.STUDIOBOT_ATTACHMENTS.get()

  override fun isHallucinationDetectorEnabled(): Boolean =
    StudioFlags.STUDIOBOT_HALLUCINATION_DETECTOR_ENABLED.get()

  override fun isTestScenarioGenerationEnabled(): Boolean =
    StudioFlags.STUDIOBOT_GENERATE_TEST_SCENARIOS.get()

  /**
   * True only when the provider's current variant equals GeminiForBusinesses, and the provider is
   * asked again on every call, so a variant switch shows up in the next answer.
   */
  override fun alwaysShareContext(): Boolean =
    ActiveProductVariantProvider.getInstance().currentVariant.value == ProductVariant.GeminiForBusinesses

  override fun isEditorActionContextEnabled(): Boolean =
    StudioFlags.STUDIOBOT_EDITOR_ACTION_CONTEXT_ENABLED.get()

  override fun areTransformsEnabled(): Boolean =
    StudioFlags.STUDIOBOT_TRANSFORMS_ENABLED.get()

  override fun isTransformHistoryEnabled(): Boolean =
    StudioFlags.STUDIOBOT_TRANSFORM_HISTORY_ENABLED.get()

  override fun showTransformHistoryForwardBack(): Boolean =
    StudioFlags.STUDIOBOT_SHOW_TRANSFORM_HISTORY_FORWARD_BACK.get()

  override fun allowTransformsWithCitations(): Boolean =
    StudioFlags.STUDIOBOT_ALLOW_TRANSFORMS_WITH_CITATIONS.get()

  override fun isMultiFileTransformOutputEnabled(): Boolean =
    StudioFlags.STUDIOBOT_MULTIFILE_TRANSFORM_OUTPUT_ENABLED.get()

  override fun isTransformSessionDiffEditorViewerEnabled(): Boolean =
    StudioFlags.STUDIOBOT_TRANSFORM_SESSION_DIFF_EDITOR_VIEWER_ENABLED.get()

  override fun useCurrentFileContext(): Boolean =
    StudioFlags.STUDIOBOT_CURRENT_FILE_CONTEXT.get()

  override fun useRecentFilesContext(): Boolean =
    StudioFlags.STUDIOBOT_RECENT_FILES_CONTEXT.get()

  override fun isCompilerErrorContextEnabled(): Boolean =
    StudioFlags.STUDIOBOT_COMPILER_ERROR_CONTEXT_ENABLED.get()

  override fun isProjectFactsContextEnabled(): Boolean =
    StudioFlags.STUDIOBOT_PROJECT_FACTS_CONTEXT_ENABLED.get()

  override fun isCommitMessageSuggestionEnabled(): Boolean =
    StudioFlags.COMMIT_MESSAGE_SUGGESTION.get()

  override fun isRethinkVariableNamesActionEnabled(): Boolean =
    StudioFlags.AI_RETHINK_ACTION.get()

  override fun isRenameActionEnabled(): Boolean =
    StudioFlags.AI_RENAME_ACTION.get()

  override fun isPromptLibraryEnabled(): Boolean =
    StudioFlags.STUDIOBOT_PROMPT_LIBRARY_ENABLED.get()

  /**
   * Fixed to true here with no StudioFlags entry behind it, so nothing at runtime can turn it off
   * in this class.
   */
  override fun usePromptLibraryBuiltInPrompts(): Boolean =
    true

  override fun isScrollToBottomButtonEnabled() =
    StudioFlags.STUDIOBOT_SCROLL_TO_BOTTOM_ENABLED.get()

  override fun isApplyChangesActionEnabled() =
    StudioFlags.STUDIOBOT_APPLY_CHANGES_ACTION_ENABLED.get()

  /**
   * Always false, unlike isApplyChangesActionEnabled just above, which follows a flag.
   */
  override fun isAcceptChangesActionEnabled() =
    false

  override fun areExperimentalSlashActionsEnabled(): Boolean =
    StudioFlags.STUDIOBOT_EXPERIMENTAL_SLASH_COMMANDS_ENABLED.get()

  /**
   * Needs the flag on and no active screen reader, so a running screen reader forces false even
   * with the flag set; context attachment and folder selection below use the same rule.
   */
  override fun isComposeToolWindowUiEnabled(): Boolean =
     StudioFlags.STUDIOBOT_USE_COMPOSE_TOOLWINDOW_UI.get() && !ScreenReader.isActive()

  override fun isComposePreviewGeneratePreviewEnabled(): Boolean =
    StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.get()

  /** In Android Studio, this is the same as isComposePreviewGeneratePreviewEnabled. */
  override fun isComposePreviewGenerateAllPreviewsForFileEnabled(): Boolean =
    StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.get()

  override fun isComposeGenerateSampleDataEnabled(): Boolean =
    StudioFlags.COMPOSE_GENERATE_SAMPLE_DATA.get()

  override fun isFixWithGeminiEditorActionEnabled(): Boolean =
    StudioFlags.FIX_WITH_AI_EDITOR_ACTION.get()

  override fun areBuildConfigFilesInAskGeminiContextIncluded(): Boolean =
    StudioFlags.STUDIOBOT_ASK_GEMINI_INCLUDE_BUILD_FILES_IN_CONTEXT.get()

  override fun isInlineCompletionShortcutHintEnabled(): Boolean =
    StudioFlags.STUDIOBOT_INLINE_CODE_COMPLETION_SHORTCUT_HINT_ENABLED.get()

  override fun isCompletionSyntaxHighlightingEnabled(): Boolean =
    StudioFlags.STUDIOBOT_INLINE_CODE_COMPLETION_SYNTAX_HIGHLIGHTING_ENABLED.get()

  override fun supportGiasEnterprise(): Boolean =
    StudioFlags.STUDIOBOT_SUPPORT_GIAS_ENTERPRISE.get()

  /**
   * Maps NEVER to Never, AUTO to Auto and ALWAYS to Always. Because this when is an exhaustive
   * expression over the enum, adding a new DasherSupportMode constant stops compilation until it
   * is mapped here.
   */
  override fun supportGiasDasherAccounts(): StudioBotFlags.Companion.DasherAccountSupportMode =
    when (StudioFlags.STUDIOBOT_SUPPORT_GIAS_DASHER_ACCOUNTS.get()) {
      StudioFlags.DasherSupportMode.NEVER ->
        StudioBotFlags.Companion.DasherAccountSupportMode.Never

      StudioFlags.DasherSupportMode.AUTO ->
        StudioBotFlags.Companion.DasherAccountSupportMode.Auto

      StudioFlags.DasherSupportMode.ALWAYS ->
        StudioBotFlags.Companion.DasherAccountSupportMode.Always
    }

  override fun isShowShimmeringPlaceholder() =
    StudioFlags.STUDIOBOT_SHIMMER_PLACEHOLDER.get()

  /**
   * Fixed false, while areExperimentalSlashActionsEnabled reads its own flag.
   */
  override fun isSlashCommandEnabled(): Boolean =
    false

  /**
   * parseBoolean returns true only for the text "true" in any letter case; an unset property
   * (null) or any other value gives false.
   */
  override fun isAgentModeEnabled(): Boolean =
    // Read from a system property rather than a StudioFlag.
    java.lang.Boolean.parseBoolean(System.getProperty("studio.bot.is.agent.enabled"))

  /**
   * Mirrors isComposeToolWindowUiEnabled, and the setter below stores nothing, so calling it does
   * not change what this returns.
   */
  override fun isComposeToolWindowUiUsed() = isComposeToolWindowUiEnabled()
  override fun setComposeToolWindowUiUsed(used: Boolean) {
  }

  override fun isSignInDialogEnabled(): Boolean =
    StudioFlags.GEMINI_SHOW_SIGN_IN_DIALOG.get()

  override fun verifyUserTierInAidaRpcs() =
    StudioFlags.GEMINI_VERIFY_USER_TIER_IN_ALL_AIDA_RPCS.get()

  override fun isContextAttachmentEnabled() =
    StudioFlags.STUDIOBOT_CONTEXT_ATTACHMENT_ENABLED.get() && !ScreenReader.isActive()

  override fun isFolderContextSelectionEnabled() =
    StudioFlags.STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED.get() && !ScreenReader.isActive()

  /**
   * The flag value is converted with toLong() to match the Long result; no bound or default is
   * added.
   */
  override fun folderContextMaxIncludedFiles() =
    StudioFlags.STUDIOBOT_FOLDER_CONTEXT_MAX_INCLUDED_FILES.get().toLong()

  override fun isDependencySuggestionEnabled() =
    StudioFlags.STUDIOBOT_DEPENDENCY_SUGGESTION_ENABLED.get()

  override fun isAidaSimplifiedOnboardingEnabled(): Boolean =
    StudioFlags.STUDIOBOT_USE_AIDA_SIMPLIFIED_ONBOARDING.get()

  /**
   * These values are stored once as false when the object is built, unlike isMcpAuthEnabled, whose
   * getter reads its flag on each access.
   */
  override val isPermissionModelEnabled: Boolean = false

  override val isAdvertiserEnabled: Boolean = false

  override fun isAgentCriticEnabled(): Boolean = false

  override fun useLucindexForRag(): Boolean = false

  override val isMcpAuthEnabled: Boolean get() = StudioFlags.STUDIOBOT_MCP_AUTH_ENABLED.get()
}
