/*
 * Expands $SELECTION and $CURRENT_FILE placeholders in a template's text, either into a plain
 * string or into a structured Prompt. Both paths split the text with a regex built from the macro
 * map, so each macro becomes its own token, then call the matching extractor with the
 * PromptBuildingContext. buildPrompt also attaches chat-context text files and checks that context
 * sharing is allowed.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.prompting.toContextFileOrNull
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import java.util.regex.Pattern

/**
 * Helper object for processing templated variables used in configuration and processing of prompt
 * templates.
 */
object PromptTemplateMacros {
  /**
   * In a raw string, ${'$'} emits a literal dollar sign, so the HTML shows $SELECTION and
   * $CURRENT_FILE.
   */
  val descriptionHtml =
    """<html>
  <p>Prompt templates support the use of variables, which are automatically replaced with dynamic values during prompt execution. The following variables are available:</p>
  <ul>
    <li><code>${'$'}SELECTION</code> Represents the selected text, or the text surrounding the cursor if no text is selected.</li>
    <li><code>${'$'}CURRENT_FILE</code> Represents the complete text content of the active editor tab.</li>
  </ul>
</html>"""

  /**
   * Keys have no leading dollar; the token comparisons add it.
   */
  private val macros = mutableMapOf<String, (PromptBuildingContext) -> String>()

  /**
   * This block must stay above macrosSplitPattern, because initializers run in source order and
   * the fold would otherwise see an empty map.
   */
  init {
    macros["SELECTION"] = ::selection
    macros["CURRENT_FILE"] = ::currentFile
  }

  // Splits right before and right after each "$MACRO" occurrence, keeping the macro as its own token.
  private val macrosSplitPattern =
    macros.entries
      .fold("") { acc, entry ->
        val prefix = if (acc.isNotEmpty()) "|" else ""
        // For the key SELECTION, this is a lookahead and a lookbehind on a literal $SELECTION.
        // Both are zero-width, so no characters are lost.
        val regEx = "(?=(\\\$${entry.key}))|(?<=(\\\$${entry.key}))"
        "${acc}${prefix}${regEx}"
      }
      .let { Pattern.compile(it) }

  fun allMacros(): Set<String> {
    return macros.keys
  }

  /**
   * Process the template prompt by replacing any template variables detected within its text.
   *
   * @param context context data required for building the prompt
   * @return compiled user-helper prompt
   */
  fun buildQuery(promptTemplate: PromptTemplate, context: PromptBuildingContext): String {
    val sb = StringBuilder()
    // Example: "Fix $SELECTION now" gives the tokens "Fix ", "$SELECTION" and " now", and only the
    // middle token is replaced.
    tokenize(promptTemplate.text).forEach { subString ->
      var match = false
      for ((templateStringKey, extractor) in macros.entries) {
        if (subString == "\$${templateStringKey}") {
          sb.append(extractor.invoke(context))
          match = true
          break
        }
      }
      // Unmatched tokens are appended verbatim, so spacing is kept. buildPrompt trims them
      // instead.
      if (!match) {
        sb.append(subString)
      }
    }

    return sb.toString()
  }

  suspend fun buildPrompt(
    promptTemplate: PromptTemplate,
    context: PromptBuildingContext,
  ): Prompt {
    // Only text-file attachments are kept; any that toContextFileOrNull cannot convert are dropped
    // below.
    val contextAttachments =
      ChatContextProvider.getContext(context.project).filterIsInstance<Attachment.TextFile>()

    return PromptBuilderImpl(context.project)
      .apply {
        context {
          files(
            contextAttachments.mapNotNull { attachment ->
              attachment.toContextFileOrNull()
            }
          )
        }
        userMessage {
          tokenize(promptTemplate.text).forEach { subString ->
            var match = false
            for ((templateStringKey, extractor) in macros.entries) {
              if (subString == "\$${templateStringKey}") {
                // Each macro value becomes a code chunk tied to the editor's file. Non-language
                // file types fall back to Language.ANY.
                code(
                  extractor.invoke(context),
                  language = (context.virtualFile.fileType as? LanguageFileType)?.language ?: Language.ANY,
                  filesUsed = listOf(context.virtualFile),
                )
                match = true
                break
              }
            }
            // Blank tokens, such as whitespace between two macros, add no chunk.
            if (!match && subString.isNotBlank()) {
              text(subString.trim(), emptyList())
            }
          }
        }
      }
      .build()
      .apply {
        // This is true whenever a macro chunk is present, since those chunks list the editor file.
        val filesUsed =
          messages.any { message ->
            message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
              (message is Prompt.ContextMessage && message.files.any { it.attachedByUser })
          }
        // Throws IllegalStateException if files were used while context sharing is off.
        check(!filesUsed || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
          "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }
      }
  }

  fun tokenize(s: String): List<String> {
    return s.split(macrosSplitPattern)
  }

  /**
   * Falls back to "" when no applicable code is found, so the macro expands to nothing.
   */
  private fun selection(context: PromptBuildingContext) =
    CodeSelectionExtractor.getInstance(context.mimeType).getApplicableCodeFrom(context.editor)
      ?: ""

  private fun currentFile(context: PromptBuildingContext) = context.editor.document.text
}
