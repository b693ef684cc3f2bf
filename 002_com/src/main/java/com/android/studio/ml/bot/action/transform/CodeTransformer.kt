/*
 * Asks the bot to rewrite code in a file and shows the merged result as a diff preview.
 * transformAndShowDiff checks context sharing, then starts a cancellable background task on the IO
 * dispatcher. That task builds a prompt ending in an opened fenced code block and asks for one
 * answer that stops at the closing fence. It then moves to the EDT to parse the answer, merge it
 * through mergeResponse, close any earlier preview and open a new diff. The diff carries a prompt
 * that records the answer, so later refinements continue from it; the companion decides which
 * languages qualify.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.diff.DiffHistory
import com.android.studio.ml.bot.diff.RefineInfo
import com.android.studio.ml.bot.parse.BotResponseParserImpl
import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.bot.parse.fromLanguage
import com.android.studio.ml.bot.parse.isText
import com.android.studio.ml.bot.parse.markdownLanguageName
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the bot to transform code of a file and presents the result as a diff preview.
 */
class CodeTransformer(
  private val diffLauncher: BotDiffLauncher = BotDiffLauncher.INSTANCE
) {

  /**
   * Returns the launched Job so callers can cancel it; the coroutine scope is tied to the given
   * disposable, so disposing it also ends the work.
   */
  fun transformAndShowDiff(
    transformRequest: TransformRequest,
    codeMerger: JvmCodeMerger,
    disposable: Disposable,
    diffHistory: DiffHistory = DiffHistory.empty(),
  ): Job {
    val filePointer = transformRequest.file
    val project = filePointer.project
    val studioBot = StudioBot.getInstance()
    // Throws IllegalStateException right away, before any coroutine or progress indicator is
    // created.
    check(studioBot.isContextAllowed(project)) { "Custom transform UX doesn't work well without context sharing." }

    return createCoroutineScope(disposable).launch(Dispatchers.IO) {
      withBackgroundProgress(
        project,
        SmlBundle.message("sml.studiobot.ask.transform.progress.message"),
        cancellable = true
      ) {
        // If the file pointer no longer resolves or its language has no MIME type, the task ends
        // quietly and no diff is shown.
        val language = filePointer.element?.language ?: return@withBackgroundProgress
        val mimeType = MimeType.fromLanguage(language) ?: return@withBackgroundProgress
        val customTransformPrompt = CustomTransformPromptBuilder(
          transformRequest,
        ).build()

        val markdownLanguageName = mimeType.markdownLanguageName() ?: ""
        // Opens a fenced code block so the model answers with code only
        val promptTuned = PromptBuilderImpl(project)
          .apply {
            customTransformPrompt?.let { addAll(it) }
            modelMessage { text("```${markdownLanguageName}\n", emptyList()) }
          }.build()

        // A prompt that carries file contents needs context sharing to be enabled
        val tunedUsesFiles = promptTuned.messages.any { message -> message.chunks.any { it.filesUsed.isNotEmpty() } }
        check(!tunedUsesFiles || StudioBot.getInstance().isContextAllowed(project)) {
          "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }

        // With n = 1 and the fence as a stop sequence, generation ends where the model would close
        // the code block, and first() takes the single candidate.
        studioBot.model(project).generateCode(
          promptTuned,
          mimeType,
          GenerationConfig(n = 1, stopSequences = listOf("```")),
        ).first().let {
          val botResponse: String = it.text

          // Rebuilds the exchange with the bot's answer as a code message tied to the file instead
          // of the opened fence; RefineInfo stores this so a later refine can continue from it.
          val promptWithoutInMemoryOperation = PromptBuilderImpl(project).apply {
            customTransformPrompt?.let { addAll(it) }
            modelMessage {
              code(botResponse, language, listOf(filePointer.virtualFile))
            }
          }.build()

          val updatedUsesFiles =
            promptWithoutInMemoryOperation.messages.any { message -> message.chunks.any { it.filesUsed.isNotEmpty() } }
          check(!updatedUsesFiles || StudioBot.getInstance().isContextAllowed(project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
          }

          // PSI parsing, merging and editor changes run on the EDT; the element is resolved again
          // because the file may have changed or vanished during generation.
          withContext(Dispatchers.EDT) {
            val psiFile = filePointer.element ?: return@withContext
            val parsedBlock = BotResponseParserImpl(project = project).parseCodeBlock(
              botResponse,
              MimeType.fromLanguage(language),
              psiFile,
              SmlMetadata.NONE
            )
            val modifiedDocument = mergeResponse(psiFile, transformRequest.selectionRange, parsedBlock, codeMerger)

            // A refine or regenerate request closes the diff editor it came from, so the new
            // preview replaces the old one rather than sitting beside it.
            when (transformRequest) {
              is TransformRequest.Refine -> {
                FileEditorManager.getInstance(project).closeFile(transformRequest.diffEditor.file)
              }
              is TransformRequest.Regenerate -> {
                FileEditorManager.getInstance(project).closeFile(transformRequest.diffEditor.file)
              }
              else -> {
                // no op
              }
            }

            // diffHistory is passed through unchanged, so the new preview keeps the history of
            // earlier previews in this chain.
            diffLauncher.showDiff(
              project,
              psiFile,
              modifiedDocument.text,
              codeMerger,
              RefineInfo(
                promptWithoutInMemoryOperation,
                transformRequest,
                transformRequest.file,
                transformRequest.selectionRange,
                isRegeneration = transformRequest is TransformRequest.Regenerate,
              ),
              diffHistory = diffHistory
            )
          }
        }
      }
    }
  }

  /**
   * A selection is replaced directly; otherwise the block is merged into the file, and if
   * mergeBlock returns null it is inserted as a comment instead.
   */
  private fun mergeResponse(
    psiFile: PsiFile,
    selectionRange: TextRange,
    parsedBlock: CodeBlock,
    codeMerger: JvmCodeMerger,
  ): Document {
    // TextRange equality compares start and end, so only the range (0, 0) means no selection; an
    // empty range at another offset, such as (5, 5), still goes to replaceSelection.
    if (selectionRange != TextRange.EMPTY_RANGE) {
      return codeMerger.replaceSelection(
        parsedBlock,
        psiFile,
        selectionRange
      )
    }
    return codeMerger.mergeBlock(
      parsedBlock,
      psiFile
    ) ?: codeMerger.mergeBlockAsComment(parsedBlock, psiFile)
  }

  companion object {
    /**
     * A null type returns false, and Kotlin and Java are always accepted. Other text types need a
     * non-null project with context sharing allowed, and non-text types are refused.
     */
    fun isSupportedLanguage(project: Project?, language: MimeType?): Boolean {
      language?.let { supportedLanguage ->
        if (supportedLanguage == MimeType.KOTLIN || supportedLanguage == MimeType.JAVA) {
          return true
        }
        if (!supportedLanguage.isText()) {
          return false
        }
        if (project == null) {
          return false
        }
        return service<StudioBot>().isContextAllowed(project)
      } ?: return false
    }

    /**
     * Maps the IDE language to a MIME type first; a null language or one without a mapping returns
     * false.
     */
    fun isSupportedLanguage(project: Project, language: Language?): Boolean =
      language?.let { supportedLanguage ->
        MimeType.fromLanguage(supportedLanguage)?.let { mimeType ->
          isSupportedLanguage(project, mimeType)
        }
          ?: false
      }
        ?: false
  }
}

/** The system message override. */
private const val SYSTEM_PROMPT_OVERRIDE = "aida.generate.system.prompt"
