package com.android.studio.ml.bot

import com.intellij.openapi.application.ApplicationManager

/** Feature switches of the assistant; the host registers one implementation as an application service. */
interface StudioBotFlags {
  fun alwaysShareContext(): Boolean
  fun isEditorActionContextEnabled(): Boolean
  fun areTransformsEnabled(): Boolean
  fun isTransformHistoryEnabled(): Boolean
  fun isMultiFileTransformOutputEnabled(): Boolean
  fun isTransformSessionDiffEditorViewerEnabled(): Boolean
  fun showTransformHistoryForwardBack(): Boolean
  fun allowTransformsWithCitations(): Boolean
  fun areExperimentalSlashActionsEnabled(): Boolean
  fun isComposeToolWindowUiEnabled(): Boolean
  fun setComposeToolWindowUiUsed(value: Boolean)
  fun isComposeToolWindowUiUsed(): Boolean
  fun isAidaSimplifiedOnboardingEnabled(): Boolean
  fun isContextAttachmentEnabled(): Boolean
  fun isDependencySuggestionEnabled(): Boolean
  fun isAttachmentSupportEnabled(): Boolean
  fun isHallucinationDetectorEnabled(): Boolean
  fun isTestScenarioGenerationEnabled(): Boolean
  fun useCurrentFileContext(): Boolean
  fun useRecentFilesContext(): Boolean
  fun isCompilerErrorContextEnabled(): Boolean
  fun isProjectFactsContextEnabled(): Boolean
  fun isFolderContextSelectionEnabled(): Boolean
  fun folderContextMaxIncludedFiles(): Long
  fun isCommitMessageSuggestionEnabled(): Boolean
  fun isRethinkVariableNamesActionEnabled(): Boolean
  fun isRenameActionEnabled(): Boolean
  fun isPromptLibraryEnabled(): Boolean
  fun usePromptLibraryBuiltInPrompts(): Boolean
  fun isApplyChangesActionEnabled(): Boolean
  fun isAcceptChangesActionEnabled(): Boolean
  fun isScrollToBottomButtonEnabled(): Boolean
  fun isComposePreviewGeneratePreviewEnabled(): Boolean
  fun isComposePreviewGenerateAllPreviewsForFileEnabled(): Boolean
  fun isComposeGenerateSampleDataEnabled(): Boolean
  fun isFixWithGeminiEditorActionEnabled(): Boolean
  fun areBuildConfigFilesInAskGeminiContextIncluded(): Boolean
  fun isInlineCompletionShortcutHintEnabled(): Boolean
  fun areDeferredMultilineCompletionsEnabled(): Boolean
  fun isCompletionSyntaxHighlightingEnabled(): Boolean
  fun supportGiasEnterprise(): Boolean
  fun supportGiasDasherAccounts(): DasherAccountSupportMode
  fun isShowShimmeringPlaceholder(): Boolean
  fun isSlashCommandEnabled(): Boolean
  fun isAgentModeEnabled(): Boolean
  fun isSignInDialogEnabled(): Boolean
  fun verifyUserTierInAidaRpcs(): Boolean
  /** Whether the agent's tools ask leave through the agent permissions. */
  val isPermissionModelEnabled: Boolean get() = false
  /** Whether features the user cannot use yet are shown, to tell them about the assistant. */
  val isAdvertiserEnabled: Boolean get() = false
  /** Whether the agent's edits are checked for the problems they bring in. */
  fun isAgentCriticEnabled(): Boolean = false
  /** Whether the code index shares its writers and reads through them, seeing changes not yet committed. */
  fun useLucindexForRag(): Boolean = false
  /** Whether models other than the product's own may be chosen, as in the new-project wizard's model picker. */
  fun areExternalModelsEnabled(): Boolean = false
  /** Whether the sign-ins to MCP servers are restored when the IDE starts. */
  val isMcpAuthEnabled: Boolean get() = false

  /** The registered flags, and shortcuts to the ones read most. */
  companion object {
    /** Whether accounts of a business domain may use the assistant. */
    enum class DasherAccountSupportMode { Never, Auto, Always }

    fun getInstance(): StudioBotFlags = ApplicationManager.getApplication().getService(StudioBotFlags::class.java)
    @get:JvmName("instance")
    val instance: StudioBotFlags get() = getInstance()

    val isComposeToolWindowUiUsed: Boolean get() = getInstance().isComposeToolWindowUiUsed()
    val isAidaSimplifiedOnboardingEnabled: Boolean get() = getInstance().isAidaSimplifiedOnboardingEnabled()
    val verifyUserTierInAidaRpcs: Boolean get() = getInstance().verifyUserTierInAidaRpcs()

    fun areTransformsEnabled() = getInstance().areTransformsEnabled()
    fun isContextAttachmentEnabled() = getInstance().isContextAttachmentEnabled()
    fun isHallucinationDetectorEnabled() = getInstance().isHallucinationDetectorEnabled()
    fun isPromptLibraryEnabled() = getInstance().isPromptLibraryEnabled()
    fun isComposeSampleDataGenerationEnabled() = getInstance().isComposeGenerateSampleDataEnabled()
    fun usePromptLibraryBuiltInPrompts() = getInstance().usePromptLibraryBuiltInPrompts()
    fun isApplyChangesActionEnabled() = getInstance().isApplyChangesActionEnabled()
    fun isAcceptChangesActionEnabled() = getInstance().isAcceptChangesActionEnabled()
    fun isInlineCompletionShortcutHintEnabled() = getInstance().isInlineCompletionShortcutHintEnabled()
    fun areDeferredMultilineCompletionsEnabled() = getInstance().areDeferredMultilineCompletionsEnabled()
    fun isCompletionSyntaxHighlightingEnabled() = getInstance().isCompletionSyntaxHighlightingEnabled()
    fun supportGiasEnterprise() = getInstance().supportGiasEnterprise()
    fun supportGiasDasherAccounts() = getInstance().supportGiasDasherAccounts()
  }
}
