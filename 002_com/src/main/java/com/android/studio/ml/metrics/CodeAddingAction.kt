package com.android.studio.ml.metrics

import com.android.studio.ml.SmlCodeReportEvent
import com.intellij.openapi.diagnostic.Logger

/**
 * Reports if and how code is getting added (typed, auto-generated, or otherwise) to the editor.
 *
 * Metrics reporting happens in two steps: `#1` - code adding actions (e.g. new line, typing, etc.)
 * are always optimistically tracked first (i.e. AnActionListener is always "on" all the time, can't
 * listen to a specific event). `#2` - a change to the document is reported (can listen for a
 * specific event).
 *
 * In some cases the code being added to the document has more than one origin. For example, the
 * code could be reformatted on Enter key. In this case the metrics need to be split out so that
 * they can be reported for each of the sources separately. That's why sometimes a set of events is
 * reported for a particular code adding action.
 */
sealed interface CodeAddingAction {
  /**
   * Returns the events for one document change; their character counts always add up to
   * addedText.length, split by source.
   */
  fun getCodeAddedEvents(addedText: String): List<SmlCodeReportEvent.CodeAdded>

  /** A generic code adding action: all code is assumed to be coming from a single [source]. */
  abstract class SimpleCodeAddingAction(
    private val source: SmlCodeReportEvent.Source,
  ) : CodeAddingAction {
    // Final so every simple source reports exactly one event covering the whole fragment.
    final override fun getCodeAddedEvents(addedText: String): List<SmlCodeReportEvent.CodeAdded> {
      return listOf(SmlCodeReportEvent.CodeAdded(addedText.length, source))
    }
  }

  /**
   * Unknown source of code. Code added when there is no "active" (ongoing) action. For example,
   * "Undo" action when the user hits `CMD+Z`. This is the "default" value that we fall back to
   * when clearing the current action.
   */
  object Unknown : SimpleCodeAddingAction(SmlCodeReportEvent.Source.UNKNOWN)

  /** Code has been typed by the user. */
  object Typing : SimpleCodeAddingAction(SmlCodeReportEvent.Source.TYPING)

  /**
   * Code has been automatically inserted by the IDE when typing an opening enclosure, e.g. `(`,
   * `[` or `{`.
   *
   * Example, `foo|.bar` - user types `(` and the code gets automatically updated `(|)`. This change
   * of 1 char (`(`) counts as 2 chars added to the code.
   */
  data class PairedEnclosureInserted(val text: String) : CodeAddingAction {
    override fun getCodeAddedEvents(addedText: String): List<SmlCodeReportEvent.CodeAdded> {
      // A mismatch is only logged; the whole added length is still reported as typing.
      if (addedText != text) {
        Logger.getInstance(PairedEnclosureInserted::class.java)
          .error("Expected \"$text\", got \"$addedText\".")
      }
      // Both characters of the pair are credited to TYPING, e.g. typing `(` that yields `()`
      // reports 2 typed chars.
      return listOf(SmlCodeReportEvent.CodeAdded(addedText.length, SmlCodeReportEvent.Source.TYPING))
    }
  }

  /**
   * Similar to [PairedEnclosureInserted], the new line actions trigger extra reformatting of the
   * document, that's why we need to track this separately. For example:
   *
   * ```
   * if (foo) { // hit CMD+enter
   *   ...
   *   }
   * ```
   *
   * would result in reformatting even though just the caret has moved.
   *
   * Co-occurrence of [NewLine] and [PairedEnclosureInserted] is a bit of a special case. If user
   * hits enter in between the auto-inserted `{}`, e.g. `{|}`, the contents of the enclosure moves
   * down a line and a new line is created in between e.g. `{\n|\n}`. That's also an edge case that
   * might be confusing, but we accept that for simplicity.
   */
  object NewLine : CodeAddingAction {
    override fun getCodeAddedEvents(addedText: String): List<SmlCodeReportEvent.CodeAdded> {
      // A fragment with a line break counts one typed character and gives the rest, such as
      // reformatting indentation, to IDE_ACTION. Example: "\n    " (5 chars) reports 1 TYPING and
      // 4 IDE_ACTION. The length here is at least 1, so the second count is never negative.
      if (addedText.contains('\n')) {
        // Because of automatic reformatting (`invokeLater` to AnActionListener#afterActionPerformed
        // and/or for AnActionListener#afterEditorTyping) the added number of characters isn't
        // exactly reported. To avoid confusion we split this into two pieces: 1 char that is
        // actually typed, another "snapped" to the right code formatting.
        return listOf(
          SmlCodeReportEvent.CodeAdded(1, SmlCodeReportEvent.Source.TYPING),
          SmlCodeReportEvent.CodeAdded(
            addedText.length - 1,
            SmlCodeReportEvent.Source.IDE_ACTION,
          ),
        )
      }
      // No line break: the whole change is attributed to the IDE action.
      return listOf(
        SmlCodeReportEvent.CodeAdded(addedText.length, SmlCodeReportEvent.Source.IDE_ACTION)
      )
    }
  }

  /** Code has been automatically completed as a ghost-text. */
  object AiCodeCompletion :
    SimpleCodeAddingAction(SmlCodeReportEvent.Source.AI_CODE_COMPLETION)

  /** Code has been generated from chat. */
  object AiCodeGeneration :
    SimpleCodeAddingAction(SmlCodeReportEvent.Source.AI_CODE_GENERATION)
}
