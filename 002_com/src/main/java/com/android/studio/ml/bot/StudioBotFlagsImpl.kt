/*
 * Answers feature-availability questions for the assistant, mostly by reading a matching
 * StudioFlags entry on each call, so a flag change is seen the next time a method runs. One answer
 * is a fixed constant, and one also depends on the screen-reader state. No values are cached or
 * shared between methods.
 */
package com.android.studio.ml.bot

import com.android.tools.idea.flags.StudioFlags
import com.intellij.util.ui.accessibility.ScreenReader

/** Defines the set of StudioBot-specific flags available in this build. */
class StudioBotFlagsImpl : StudioBotFlags {

  /**
   * Hard-coded to false, so no StudioFlags entry can turn context sharing on in this build.
   */
  override fun alwaysShareContext(): Boolean = false

  override fun isEditorActionContextEnabled(): Boolean =
    StudioFlags.STUDIOBOT_EDITOR_ACTION_CONTEXT_ENABLED.get()

  override fun areTransformsEnabled(): Boolean = StudioFlags.STUDIOBOT_TRANSFORMS_ENABLED.get()

  override fun isTransformHistoryEnabled(): Boolean =
    StudioFlags.STUDIOBOT_TRANSFORM_HISTORY_ENABLED.get()

  override fun showTransformHistoryForwardBack(): Boolean =
    StudioFlags.STUDIOBOT_SHOW_TRANSFORM_HISTORY_FORWARD_BACK.get()

  override fun areExperimentalSlashActionsEnabled(): Boolean =
    StudioFlags.STUDIOBOT_EXPERIMENTAL_SLASH_COMMANDS_ENABLED.get()

  /**
   * Both conditions must hold. If the flag is on but a screen reader is active, this returns
   * false, so screen-reader users never get the Compose tool window UI from this method.
   */
  override fun isComposeToolWindowUiEnabled(): Boolean =
    StudioFlags.STUDIOBOT_USE_COMPOSE_TOOLWINDOW_UI.get() && !ScreenReader.isActive()

  override fun isDependencySuggestionEnabled(): Boolean =
    StudioFlags.STUDIOBOT_DEPENDENCY_SUGGESTION_ENABLED.get()

  override fun isAttachmentSupportEnabled(): Boolean =
    StudioFlags.STUDIOBOT_ATTACHMENTS.get()

  override fun isHallucinationDetectorEnabled(): Boolean =
    StudioFlags.STUDIOBOT_HALLUCINATION_DETECTOR_ENABLED.get()

  override fun isTestScenarioGenerationEnabled(): Boolean = StudioFlags.STUDIOBOT_GENERATE_TEST_SCENARIOS.get()

  override fun useCurrentFileContext(): Boolean = StudioFlags.STUDIOBOT_CURRENT_FILE_CONTEXT.get()

  override fun useOpenFilesContext(): Boolean = StudioFlags.STUDIOBOT_OPEN_FILES_CONTEXT.get()

  override fun isCompilerErrorContextEnabled(): Boolean = StudioFlags.STUDIOBOT_COMPILER_ERROR_CONTEXT_ENABLED.get()

  override fun isProjectFactsContextEnabled(): Boolean = StudioFlags.STUDIOBOT_PROJECT_FACTS_CONTEXT_ENABLED.get()

  /**
   * This method and the ones after it read flags whose names lack the STUDIOBOT prefix, so
   * searching for that prefix alone will not find every flag this class consults.
   */
  override fun isCommitMessageSuggestionEnabled(): Boolean = StudioFlags.COMMIT_MESSAGE_SUGGESTION.get()

  override fun isRethinkVariableNamesActionEnabled(): Boolean = StudioFlags.AI_RETHINK_ACTION.get()

  override fun isRenameActionEnabled(): Boolean = StudioFlags.AI_RENAME_ACTION.get()

  override fun isPromptLibraryEnabled(): Boolean = StudioFlags.STUDIOBOT_PROMPT_LIBRARY_ENABLED.get()

  override fun isComposePreviewGeneratePreviewEnabled(): Boolean = StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.get()

  override fun isComposePreviewGenerateAllPreviewsForFileEnabled(): Boolean =
    StudioFlags.COMPOSE_PREVIEW_GENERATE_ALL_PREVIEWS_FILE.get()

  override fun isComposeGenerateSampleDataEnabled(): Boolean = StudioFlags.COMPOSE_GENERATE_SAMPLE_DATA.get()

  override fun isFixWithGeminiEditorActionEnabled(): Boolean = StudioFlags.FIX_WITH_AI_EDITOR_ACTION.get()
}
