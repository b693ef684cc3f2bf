/*
 * Supplies the StudioBotFlags settings for this plugin. Most features are fixed on or off by
 * constant return values. The rest, including custom transforms, context attachment, folder
 * context, the prompt library and structured code edits, defer to FeatureFlagsService on every
 * call. Because nothing is cached, those features follow the service's current values without
 * restarting.
 */
package com.google.tools.intellij.aiplugin.flag

import com.android.studio.ml.bot.StudioBotFlags

class AiPluginCoreFlags : StudioBotFlags {
  override fun alwaysShareContext() = true

  override fun isEditorActionContextEnabled(): Boolean = true

  /**
   * Transforms follow the custom-transform flag, but history, multi-file output, diff viewer and
   * forward/back navigation are fixed off below.
   */
  override fun areTransformsEnabled() = FeatureFlagsService.getInstance().isCustomTransformEnabled()

  override fun isTransformHistoryEnabled() = false

  override fun isMultiFileTransformOutputEnabled() = false

  override fun isTransformSessionDiffEditorViewerEnabled() = false

  override fun showTransformHistoryForwardBack() = false

  override fun allowTransformsWithCitations() = true

  override fun areExperimentalSlashActionsEnabled() = false

  override fun isComposeToolWindowUiEnabled() = true

  /**
   * The setter discards its value, so the getter below returns true whatever callers record.
   */
  override fun setComposeToolWindowUiUsed(value: Boolean) {}

  override fun isComposeToolWindowUiUsed() = true

  override fun isAidaSimplifiedOnboardingEnabled() = false

  override fun isContextAttachmentEnabled(): Boolean = FeatureFlagsService.getInstance().isContextAttachmentEnabled()

  override fun isDependencySuggestionEnabled(): Boolean = false

  override fun isAttachmentSupportEnabled(): Boolean = false

  override fun isHallucinationDetectorEnabled(): Boolean = false

  override fun isTestScenarioGenerationEnabled(): Boolean = false

  override fun useCurrentFileContext(): Boolean = true

  override fun useRecentFilesContext(): Boolean = true

  override fun isCompilerErrorContextEnabled(): Boolean = false

  override fun isProjectFactsContextEnabled(): Boolean = false

  override fun isFolderContextSelectionEnabled(): Boolean = FeatureFlagsService.getInstance().isFolderContextSelectionEnabled()

  /**
   * The file cap is passed through unchanged as a Long from the flag service, with no clamping
   * here.
   */
  override fun folderContextMaxIncludedFiles(): Long = FeatureFlagsService.getInstance().folderContextMaxIncludedFiles()

  override fun isCommitMessageSuggestionEnabled(): Boolean = false

  override fun isRethinkVariableNamesActionEnabled(): Boolean = false

  override fun isRenameActionEnabled(): Boolean = false

  /**
   * The library's availability follows the custom-prompts flag, while its built-in prompts are
   * fixed off below, so only user prompts apply.
   */
  override fun isPromptLibraryEnabled() = FeatureFlagsService.getInstance().customPromptsEnabled()

  override fun usePromptLibraryBuiltInPrompts() = false

  /**
   * Apply and accept both read the same structured-code-edits flag, so the two actions are always
   * enabled or disabled together.
   */
  override fun isApplyChangesActionEnabled() = FeatureFlagsService.getInstance().structuredCodeEditsEnabled()

  override fun isAcceptChangesActionEnabled() = FeatureFlagsService.getInstance().structuredCodeEditsEnabled()

  override fun isScrollToBottomButtonEnabled() = false

  override fun isComposePreviewGeneratePreviewEnabled(): Boolean = false

  override fun isComposePreviewGenerateAllPreviewsForFileEnabled(): Boolean = false

  override fun isComposeGenerateSampleDataEnabled(): Boolean = false

  override fun isFixWithGeminiEditorActionEnabled(): Boolean = true

  override fun areBuildConfigFilesInAskGeminiContextIncluded(): Boolean = false

  override fun isInlineCompletionShortcutHintEnabled(): Boolean = false

  override fun areDeferredMultilineCompletionsEnabled(): Boolean = false

  override fun isCompletionSyntaxHighlightingEnabled(): Boolean = false

  override fun supportGiasEnterprise(): Boolean = true

  /**
   * Dasher accounts are never supported, even though enterprise support above is on.
   */
  override fun supportGiasDasherAccounts(): StudioBotFlags.Companion.DasherAccountSupportMode = StudioBotFlags.Companion.DasherAccountSupportMode.Never

  override fun isShowShimmeringPlaceholder() = false

  override fun isSlashCommandEnabled(): Boolean = true

  override fun isAgentModeEnabled(): Boolean = false

  override fun isSignInDialogEnabled(): Boolean {
    return false
  }

  /**
   * Tells callers to check the user tier on AIDA RPCs, which pairs with the tier value attached to
   * feedback reports.
   */
  override fun verifyUserTierInAidaRpcs() = true
}
