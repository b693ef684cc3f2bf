// Stand-in for the host's feature flags: each flag is off unless the system property of its id is true.
package com.android.tools.idea.flags

/**
 * Each get() reads the system property named by the flag's id afresh, so setting the property at
 * run time changes the next call's result; BooleanFlag is true only for the value "true" in any
 * letter case.
 */
class BooleanFlag(private val id: String) {
  fun get() = java.lang.Boolean.getBoolean(id)
}

/** Empty unless the system property of its id is set. */
class StringFlag(private val id: String) {
  fun get(): String = System.getProperty(id, "")
}

/** 0 unless the system property of its id holds a number. */
class IntFlag(private val id: String) {
  fun get(): Int = Integer.getInteger(id, 0)
}

/** [default] unless the system property of its id names another constant. */
class EnumFlag<T : Enum<T>>(private val id: String, private val default: T) {
  /**
   * A value naming no constant of the enum, compared case-sensitively, makes Enum.valueOf throw
   * IllegalArgumentException; for DasherSupportMode, "auto" throws while "AUTO" works.
   */
  fun get(): T = System.getProperty(id)?.let { java.lang.Enum.valueOf(default.declaringJavaClass, it) } ?: default
}

/**
 * Unlike the host's flags, which each carry their own default, every BooleanFlag here is false and
 * every StringFlag empty until its system property is set.
 */
object StudioFlags {
  val STUDIOBOT_INLINE_CODE_COMPLETION_CES_TELEMETRY_ENABLED = BooleanFlag("studiobot.inline.code.completion.ces.telemetry.enabled")
  val STUDIOBOT_INLINE_CODE_COMPLETION_FILE_CONTEXT_ENABLED = BooleanFlag("studiobot.inline.code.completion.file.context.enabled")
  val AI_RENAME_ACTION = BooleanFlag("ai.rename.action")
  val AI_RETHINK_ACTION = BooleanFlag("ai.rethink.action")
  val COMPOSE_GENERATE_SAMPLE_DATA = BooleanFlag("compose.generate.sample.data")
  val COMPOSE_PREVIEW_GENERATE_PREVIEW = BooleanFlag("compose.preview.generate.preview")
  val COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI = BooleanFlag("compose.preview.transform.ui.with.ai")
  val COMPOSE_PREVIEW_GENERATE_PREVIEW_AGENTIC = BooleanFlag("compose.preview.generate.preview.agentic")
  val COMPOSE_PREVIEW_SCREENSHOT_TO_CODE = BooleanFlag("compose.preview.screenshot.to.code")
  val COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC = BooleanFlag("compose.preview.transform.ui.with.ai.agentic")
  val COMPOSE_PREVIEW_MATCH_UI_AGENT = BooleanFlag("compose.preview.match.ui.agent")
  val COMPOSE_UI_CHECK_FIX_WITH_AI = BooleanFlag("compose.ui.check.fix.with.ai")
  val COMPOSE_RENDER_ERROR_FIX_WITH_AI = BooleanFlag("compose.render.error.fix.with.ai")
  val COMPOSE_PREVIEW_AI_AGENTS_DROPDOWN = BooleanFlag("compose.preview.ai.agents.dropdown")
  val ENABLE_SETTINGS_ACCOUNT_UI = BooleanFlag("enable.settings.account.ui")
  val FIX_WITH_AI_EDITOR_ACTION = BooleanFlag("fix.with.ai.editor.action")
  val GEMINI_SHOW_SIGN_IN_DIALOG = BooleanFlag("gemini.show.sign.in.dialog")
  val GEMINI_VERIFY_USER_TIER_IN_ALL_AIDA_RPCS = BooleanFlag("gemini.verify.user.tier.in.all.aida.rpcs")
  val STUDIOBOT_ALLOW_TRANSFORMS_WITH_CITATIONS = BooleanFlag("studiobot.allow.transforms.with.citations")
  val STUDIOBOT_APPLY_CHANGES_ACTION_ENABLED = BooleanFlag("studiobot.apply.changes.action.enabled")
  val STUDIOBOT_ASK_GEMINI_INCLUDE_BUILD_FILES_IN_CONTEXT = BooleanFlag("studiobot.ask.gemini.include.build.files.in.context")
  val STUDIOBOT_ATTACHMENTS = BooleanFlag("studiobot.attachments")
  val STUDIOBOT_COMPILER_ERROR_CONTEXT_ENABLED = BooleanFlag("studiobot.compiler.error.context.enabled")
  val STUDIOBOT_CONTEXT_ATTACHMENT_ENABLED = BooleanFlag("studiobot.context.attachment.enabled")
  val STUDIOBOT_CURRENT_FILE_CONTEXT = BooleanFlag("studiobot.current.file.context")
  val STUDIOBOT_DEPENDENCY_SUGGESTION_ENABLED = BooleanFlag("studiobot.dependency.suggestion.enabled")
  val STUDIOBOT_EDITOR_ACTION_CONTEXT_ENABLED = BooleanFlag("studiobot.editor.action.context.enabled")
  val STUDIOBOT_EXPERIMENTAL_SLASH_COMMANDS_ENABLED = BooleanFlag("studiobot.experimental.slash.commands.enabled")
  val STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED = BooleanFlag("studiobot.folder.context.selection.enabled")
  val STUDIOBOT_GENERATE_TEST_SCENARIOS = BooleanFlag("studiobot.generate.test.scenarios")
  val STUDIOBOT_HALLUCINATION_DETECTOR_ENABLED = BooleanFlag("studiobot.hallucination.detector.enabled")
  val STUDIOBOT_INLINE_CODE_COMPLETION_DEFERRED_MULTILINE_SUGGESTIONS_ENABLED = BooleanFlag("studiobot.inline.code.completion.deferred.multiline.suggestions.enabled")
  val STUDIOBOT_INLINE_CODE_COMPLETION_SHORTCUT_HINT_ENABLED = BooleanFlag("studiobot.inline.code.completion.shortcut.hint.enabled")
  val STUDIOBOT_INLINE_CODE_COMPLETION_SYNTAX_HIGHLIGHTING_ENABLED = BooleanFlag("studiobot.inline.code.completion.syntax.highlighting.enabled")
  val STUDIOBOT_MCP_AUTH_ENABLED = BooleanFlag("studiobot.mcp.auth.enabled")
  val STUDIOBOT_MULTIFILE_TRANSFORM_OUTPUT_ENABLED = BooleanFlag("studiobot.multifile.transform.output.enabled")
  val STUDIOBOT_PROJECT_FACTS_CONTEXT_ENABLED = BooleanFlag("studiobot.project.facts.context.enabled")
  val STUDIOBOT_PROMPT_LIBRARY_ENABLED = BooleanFlag("studiobot.prompt.library.enabled")
  val STUDIOBOT_RECENT_FILES_CONTEXT = BooleanFlag("studiobot.recent.files.context")
  val STUDIOBOT_SCROLL_TO_BOTTOM_ENABLED = BooleanFlag("studiobot.scroll.to.bottom.enabled")
  val STUDIOBOT_SHIMMER_PLACEHOLDER = BooleanFlag("studiobot.shimmer.placeholder")
  val STUDIOBOT_SHOW_TRANSFORM_HISTORY_FORWARD_BACK = BooleanFlag("studiobot.show.transform.history.forward.back")
  val STUDIOBOT_SUPPORT_GIAS_ENTERPRISE = BooleanFlag("studiobot.support.gias.enterprise")
  val STUDIOBOT_TRANSFORMS_ENABLED = BooleanFlag("studiobot.transforms.enabled")
  val STUDIOBOT_TRANSFORM_HISTORY_ENABLED = BooleanFlag("studiobot.transform.history.enabled")
  val STUDIOBOT_TRANSFORM_SESSION_DIFF_EDITOR_VIEWER_ENABLED = BooleanFlag("studiobot.transform.session.diff.editor.viewer.enabled")
  val STUDIOBOT_USE_AIDA_SIMPLIFIED_ONBOARDING = BooleanFlag("studiobot.use.aida.simplified.onboarding")
  val STUDIOBOT_USE_COMPOSE_TOOLWINDOW_UI = BooleanFlag("studiobot.use.compose.toolwindow.ui")
  val STUDIOBOT_FOLDER_CONTEXT_MAX_INCLUDED_FILES = IntFlag("studiobot.folder.context.max.included.files")
  val STUDIOBOT_SUPPORT_GIAS_DASHER_ACCOUNTS = EnumFlag("studiobot.support.gias.dasher.accounts", DasherSupportMode.NEVER)
  val JOURNEYS_WITH_GEMINI_EXECUTION = BooleanFlag("journeys.with.gemini.execution")
  val JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION = BooleanFlag("journeys.with.gemini.auto.gradle.configuration")
  val JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_DEP = StringFlag("journeys.with.gemini.auto.gradle.configuration.dep")
  val JOURNEYS_WITH_GEMINI_AUTO_GRADLE_CONFIGURATION_EXTRA_REPOSITORY_URL = StringFlag("journeys.with.gemini.auto.gradle.configuration.extra.repository.url")
  val AGP_TEST_SUITES_ENABLED = BooleanFlag("agp.test.suites.enabled")
  val GEMINI_STATE_INSPECTION_AGENT = BooleanFlag("gemini.state.inspection.agent")

  val JOURNEYS_WITH_GEMINI_RECORDING = BooleanFlag("journeys.with.gemini.recording")
  val COMMIT_MESSAGE_SUGGESTION = BooleanFlag("commit.message.suggestion")
  val NPW_AI_STARTER_TEMPLATE = StringFlag("npw.ai.starter.template")

  enum class DasherSupportMode { NEVER, AUTO, ALWAYS }
}
