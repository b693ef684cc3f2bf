/*
 * Checks the usage-statistics text that ClearcutMetricsReporter produces for each kind of event.
 * The helper redirects standard error while the events are logged, keeps the lines that hold
 * "usage event:" and returns the text after that marker. The expected text is compared in full and
 * in order, so an event that logs nothing shows up as a missing entry.
 */
package com.android.studio.ml

import com.android.studio.ml.TransformEvent.CitationInfo
import com.android.tools.idea.studiobot.MimeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

class ClearcutMetricsReporterTest {
  private val reporter = ClearcutMetricsReporter()

  /** The usage events that [log] writes to the host's log. */
  private fun logged(log: () -> Unit): List<String> {
    // Standard error is restored in finally, so a failing call does not leave it redirected.
    val err = System.err
    val out = ByteArrayOutputStream()
    System.setErr(PrintStream(out, true))
    try { log() } finally { System.setErr(err) }
    // Only the text after the marker is compared, so anything written before it on the line is
    // ignored.
    return out.toString().lines().filter { "usage event:" in it }.map { it.substringAfter("usage event: ") }
  }

  @Test
  fun `each event reaches the usage tracker as its usage-statistics message`() {
    val citation = CitationInfo(CitationInfo.Action.BLOCK, CitationInfo.Type.WEB)
    val events = logged {
      // Logged with transform_kind CUSTOM, phase INITIAL_TRANSFORM and an empty session id, plus
      // metadata 7 and 3, latency 42 and the citation.
      reporter.logTransformEvent(TransformEvent.SuccessResponse(SmlMetadata(7, listOf(3)), Duration.ofMillis(42), 1, listOf(citation)))
      // The entry point OTHER appears as UNKNOWN.
      reporter.logChatBotEvent(ChatBotEvent.BotInvoked(ChatBotEvent.EntryPoint.OTHER))
      // This call produces no message: four calls give the three expected lines.
      reporter.logChatBotEvent(ChatBotEvent.BotResponseError(SmlMetadata.NONE, RuntimeException()))
      // SmlMetadata.NONE appears as rpc_global_id 0, and INTEGRATE_CODE_BLOCK appears as
      // UNKNOWN_TRANSFORM_KIND.
      reporter.logTransformEvent(TransformEvent.TransformShown("s", TransformEvent.Kind.INTEGRATE_CODE_BLOCK, TransformEvent.Phase.REFINE, SmlMetadata.NONE))
    }
    assertEquals(
      listOf(
        "kind: SML_CODE_TRANSFORMATION_EVENT sml_transform_event { session_id: \"\" transform_kind: CUSTOM transform_phase: INITIAL_TRANSFORM " +
          "response { result { metadata { rpc_global_id: 7 server_experiment_ids: 3 } latency_ms: 42 citations { action: BLOCK type: WEB } } } }",
        "kind: SML_CHATBOT_EVENT sml_chat_bot_event { bot_invoked { entry_point: UNKNOWN } }",
        "kind: SML_CODE_TRANSFORMATION_EVENT sml_transform_event { session_id: \"s\" transform_kind: UNKNOWN_TRANSFORM_KIND transform_phase: REFINE " +
          "shown { metadata { rpc_global_id: 0 } } }",
      ),
      events,
    )
  }

  @Test
  fun `a file type with parameters is logged as its base type and each exclusion under its own field`() {
    val events = logged {
      // RESOURCE is logged as XML and RUST as UNKNOWN.
      reporter.logPromptLibraryEvent(PromptLibraryEvent.PromptLibraryInvoke(MimeType.RESOURCE))
      reporter.logPromptLibraryEvent(PromptLibraryEvent.PromptLibraryInvoke(MimeType.RUST))
      // Only contextBlocked is set, and only that field appears in the message.
      reporter.logAiExcludeEvent(AiExcludeEvent(contextBlocked = true))
    }
    assertEquals(
      listOf(
        "kind: PROMPT_LIBRARY_EVENT prompt_library_event { invoke { file_type: XML } }",
        "kind: PROMPT_LIBRARY_EVENT prompt_library_event { invoke { file_type: UNKNOWN } }",
        "kind: SML_AI_EXCLUDE_EVENT sml_ai_exclude_event { context_blocked: true }",
      ),
      events,
    )
  }
}
