package com.android.studio.ml.bot

import com.android.studio.ml.ActiveProductVariantProvider
import com.android.studio.ml.ProductVariant
import com.android.tools.idea.flags.StudioFlags
import com.intellij.util.ui.accessibility.ScreenReader

/**
 * Defines Android Studio specific flags.
 */
class AndroidStudioGeminiFlags : StudioBotFlags {
  /**
   * Every getter reads its source on each access, so runtime flag changes are seen without
   * recreating this object.
   */
  override val areDeferredMultilineCompletionsEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_INLINE_CODE_COMPLETION_DEFERRED_MULTILINE_SUGGESTIONS_ENABLED.get()

  override val isAttachmentSupportEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_ATTACHMENTS.get()

  override val isHallucinationDetectorEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_HALLUCINATION_DETECTOR_ENABLED.get()

  override val isTestScenarioGenerationEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_GENERATE_TEST_SCENARIOS.get()

  /**
   * Unlike the neighbouring flags, this comes from the active product variant and is re-read on
   * every access, so a variant change applies at once.
   */
  override val alwaysShareContext: Boolean
    get() = ActiveProductVariantProvider.getInstance().currentVariant.value == ProductVariant.GeminiForBusinesses

  override val isEditorActionContextEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_EDITOR_ACTION_CONTEXT_ENABLED.get()

  override val areTransformsEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_TRANSFORMS_ENABLED.get()

  override val isTransformHistoryEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_TRANSFORM_HISTORY_ENABLED.get()

  override val showTransformHistoryForwardBack: Boolean
    get() = StudioFlags.STUDIOBOT_SHOW_TRANSFORM_HISTORY_FORWARD_BACK.get()

  override val allowTransformsWithCitations: Boolean
    get() = StudioFlags.STUDIOBOT_ALLOW_TRANSFORMS_WITH_CITATIONS.get()

  override val isMultiFileTransformOutputEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_MULTIFILE_TRANSFORM_OUTPUT_ENABLED.get()

  override val isTransformSessionDiffEditorViewerEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_TRANSFORM_SESSION_DIFF_EDITOR_VIEWER_ENABLED.get()

  override val useCurrentFileContext: Boolean
    get() = StudioFlags.STUDIOBOT_CURRENT_FILE_CONTEXT.get()

  override val useRecentFilesContext: Boolean
    get() = StudioFlags.STUDIOBOT_RECENT_FILES_CONTEXT.get()

  override val isCompilerErrorContextEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_COMPILER_ERROR_CONTEXT_ENABLED.get()

  override val isProjectFactsContextEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_PROJECT_FACTS_CONTEXT_ENABLED.get()

  override val isCommitMessageSuggestionEnabled: Boolean
    get() = StudioFlags.COMMIT_MESSAGE_SUGGESTION.get()

  override val isRethinkVariableNamesActionEnabled: Boolean
    get() = StudioFlags.AI_RETHINK_ACTION.get()

  override val isRenameActionEnabled: Boolean
    get() = StudioFlags.AI_RENAME_ACTION.get()

  override val isPromptLibraryEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_PROMPT_LIBRARY_ENABLED.get()

  /**
   * Fixed, not backed by a flag.
   */
  override val usePromptLibraryBuiltInPrompts: Boolean
    get() = true

  override val isScrollToBottomButtonEnabled
    get() = StudioFlags.STUDIOBOT_SCROLL_TO_BOTTOM_ENABLED.get()

  override val isApplyChangesActionEnabled
    get() = StudioFlags.STUDIOBOT_APPLY_CHANGES_ACTION_ENABLED.get()

  /**
   * Fixed off, not backed by a flag.
   */
  override val isAcceptChangesActionEnabled
    get() = false

  override val areExperimentalSlashActionsEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_EXPERIMENTAL_SLASH_COMMANDS_ENABLED.get()

  /**
   * Stays false while a screen reader is active, even with the flag on.
   */
  override val isComposeToolWindowUiEnabled: Boolean
    get() =  StudioFlags.STUDIOBOT_USE_COMPOSE_TOOLWINDOW_UI.get() && !ScreenReader.isActive()

  override val isComposePreviewGeneratePreviewEnabled: Boolean
    get() = StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.get()

  /** In Android Studio, this is the same as isComposePreviewGeneratePreviewEnabled. */
  override val isComposePreviewGenerateAllPreviewsForFileEnabled: Boolean
    get() = StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.get()

  override val isComposeGenerateSampleDataEnabled: Boolean
    get() = StudioFlags.COMPOSE_GENERATE_SAMPLE_DATA.get()

  override val isFixWithGeminiEditorActionEnabled: Boolean
    get() = StudioFlags.FIX_WITH_AI_EDITOR_ACTION.get()

  override val areBuildConfigFilesInAskGeminiContextIncluded: Boolean
    get() = StudioFlags.STUDIOBOT_ASK_GEMINI_INCLUDE_BUILD_FILES_IN_CONTEXT.get()

  override val isInlineCompletionShortcutHintEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_INLINE_CODE_COMPLETION_SHORTCUT_HINT_ENABLED.get()

  override val isCompletionSyntaxHighlightingEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_INLINE_CODE_COMPLETION_SYNTAX_HIGHLIGHTING_ENABLED.get()

  override val supportGiasEnterprise: Boolean
    get() = StudioFlags.STUDIOBOT_SUPPORT_GIAS_ENTERPRISE.get()

  /**
   * One-to-one mapping. The `when` has no else branch, so a new StudioFlags mode fails to compile
   * until it is mapped here.
   */
  override val supportGiasDasherAccounts: StudioBotFlags.Companion.DasherAccountSupportMode
    get() = when (StudioFlags.STUDIOBOT_SUPPORT_GIAS_DASHER_ACCOUNTS.get()) {
      StudioFlags.DasherSupportMode.NEVER ->
        StudioBotFlags.Companion.DasherAccountSupportMode.Never

      StudioFlags.DasherSupportMode.AUTO ->
        StudioBotFlags.Companion.DasherAccountSupportMode.Auto

      StudioFlags.DasherSupportMode.ALWAYS ->
        StudioBotFlags.Companion.DasherAccountSupportMode.Always
    }

  override val isShowShimmeringPlaceholder
    get() = StudioFlags.STUDIOBOT_SHIMMER_PLACEHOLDER.get()

  /**
   * Fixed off, not backed by a flag.
   */
  override val isSlashCommandEnabled: Boolean
    get() = false

  /**
   * Only the value "true", in any case, enables this. A missing property or any other value gives
   * false.
   */
  override val isAgentModeEnabled: Boolean
    // Read from a system property rather than a StudioFlag.
    get() = java.lang.Boolean.parseBoolean(System.getProperty("studio.bot.is.agent.enabled"))

  /**
   * Tracks the enabled flag. The setter below stores nothing, so calling it never changes this
   * value.
   */
  override val isComposeToolWindowUiUsed get() = isComposeToolWindowUiEnabled
  override fun setComposeToolWindowUiUsed(used: Boolean) {
  }

  override val isSignInDialogEnabled: Boolean
    get() = StudioFlags.GEMINI_SHOW_SIGN_IN_DIALOG.get()

  override val verifyUserTierInAidaRpcs
    get() = StudioFlags.GEMINI_VERIFY_USER_TIER_IN_ALL_AIDA_RPCS.get()

  /**
   * Forced off while a screen reader is active, whatever the flag says.
   */
  override val isContextAttachmentEnabled
    get() = StudioFlags.STUDIOBOT_CONTEXT_ATTACHMENT_ENABLED.get() && !ScreenReader.isActive()

  /**
   * Forced off while a screen reader is active, whatever the flag says.
   */
  override val isFolderContextSelectionEnabled
    get() = StudioFlags.STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED.get() && !ScreenReader.isActive()

  /**
   * The flag value is converted to Long with no bounds applied here.
   */
  override val folderContextMaxIncludedFiles
    get() = StudioFlags.STUDIOBOT_FOLDER_CONTEXT_MAX_INCLUDED_FILES.get().toLong()

  override val isDependencySuggestionEnabled
    get() = StudioFlags.STUDIOBOT_DEPENDENCY_SUGGESTION_ENABLED.get()

  override val isAidaSimplifiedOnboardingEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_USE_AIDA_SIMPLIFIED_ONBOARDING.get()
}
