/*
 * Turns each streamed bot response chunk into a display block, giving code chunks a
 * language-specific parser and falling back to a plain code block when no parser applies or
 * parsing fails. For code, parseChunk guesses the language, builds an empty PSI file of that
 * language as context, and passes it to parseCodeBlock, which also logs parse metrics. Text and
 * code blocks are appended to prevBlocks, a per-instance history. createActionsBlock and
 * runHallucinationDetector read that history, so they only reflect chunks already passed through
 * parseChunk on the same instance.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlConversation.BlockedCodeChunk
import com.android.studio.ml.SmlConversation.CitationsChunk
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.ErrorChunk
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.SmlConversation.TextChunk
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory

/** Parses bot's responses */
internal class BotResponseParserImpl(
  private val project: Project,
  private val extraCodeActions: List<CodeBlockAction> = listOf(),
  private val skipPostProcessing: Boolean = false
) : BotResponseParser {

  /**
   * Holds every TextBlock and CodeBlock made by parseChunk, in arrival order; error, blocked-code
   * and citation blocks are not recorded. Language recognition reads the last entry, and the
   * decode-limit check sums the text lengths of all entries.
   */
  private val prevBlocks: MutableList<Block> = mutableListOf()

  /**
   * Uses the text for both text fields and leaves every list and map empty, so the block carries
   * no actions, fragments or dependencies, and its metadata is NONE.
   */
  private fun makeDefaultCodeBlock(text: String, language: MimeType? = null): CodeBlock {
    // Mostly sane defaults for code blocks without a properly registered parser.
    return CodeBlock(
      SmlMetadata.NONE,
      text,
      text,
      language,
      listOf(),
      listOf(),
      listOf(),
      mapOf(),
      listOf()
    )
  }

  fun parseCodeBlock(
    text: String,
    language: MimeType?,
    context: PsiElement,
    metadata: SmlMetadata
  ): CodeBlock {
    // A parser registered for the normalized type wins; the `when` runs only if none is
    // registered. When language is null, every branch is false and the result is null.
    val smlLanguage = language?.normalize()
    val codeParser =
      smlLanguage?.let { CodeBlockParser.getInstance(it) }
        ?: when {
          // For some languages, we want custom parsing behavior.
          smlLanguage == MimeType.KOTLIN ||
            smlLanguage == MimeType.JAVA ||
            smlLanguage == MimeType.GRADLE ||
            smlLanguage == MimeType.GRADLE_KTS ||
            smlLanguage == MimeType.XML ||
            smlLanguage == MimeType.MANIFEST -> {
            CodeBlockParser.getInstance(smlLanguage)
          }
          smlLanguage == MimeType.PROTO -> {
            // Proto gets the generic parser only if the IDE maps it to a real language rather than
            // plain text.
            if (language.ideLanguage() == PlainTextLanguage.INSTANCE) null
            else DefaultCodeParser(true, true, true)
          }
          smlLanguage == MimeType.AGSL ||
            smlLanguage == MimeType.JSON ||
            smlLanguage == MimeType.SVG ||
            smlLanguage == MimeType.TOML ||
            smlLanguage == MimeType.PROPERTIES ||
            smlLanguage == MimeType.AIDL -> {
            // The three flags are insert-at-cursor, new file and scratch file, in that order;
            // these formats get all three.
            DefaultCodeParser(true, true, true)
          }
          smlLanguage == MimeType.PROGUARD ||
            smlLanguage == MimeType.RUST ||
            smlLanguage == MimeType.DART ||
            smlLanguage == MimeType.SHELL ||
            smlLanguage == MimeType.PYTHON ||
            smlLanguage == MimeType.JAVASCRIPT ||
            smlLanguage == MimeType.TYPESCRIPT -> {
            // Insert and new file, but no scratch file.
            DefaultCodeParser(true, true, false)
          }
          smlLanguage == MimeType.SQL || smlLanguage == MimeType.REGEX -> {
            // Insert and scratch file, but no new file.
            DefaultCodeParser(true, false, true)
          }
          smlLanguage == MimeType.CPP || smlLanguage == MimeType.C -> {
            null
          }
          smlLanguage == MimeType.TEXT || smlLanguage == MimeType.UNKNOWN -> {
            // Default behavior for text blocks
            null
          }
          // Any other language has no parser.
          else -> {
            null
          }
        }

    var success = true
    var threwError = false
    val parseResult =
      try {
        // The `!!` holds, because codeParser can only be non-null when smlLanguage, and so
        // language, is non-null.
        codeParser?.parse(text, metadata, language!!, project, context, skipPostProcessing)
      } catch (p: ProcessCanceledException) {
        // Throw it up to the coroutine machinery to handle
        throw p
      } catch (t: Throwable) {
        // Any other failure is logged and turned into a null result, so the default block below is
        // used.
        Logger.getInstance(BotResponseParserImpl::class.java).warn(t)
        threwError = true
        null
      }

    // If a valid parser is not found or it threw an error, use the default language-unaware parser.
    val result =
      parseResult
        ?: makeDefaultCodeBlock(text, language).also {
          // Marked unsuccessful when no parser exists, the parser threw, or it returned null.
          success = false
        }

    val isSingleLineChunk = text.lines().size == 1
    val prevSize = (prevBlocks + result).sumOf { it.text?.length ?: 0 }
    // Metrics are skipped for single-line chunks and once the history plus this block exceed 6144
    // characters. For example, 6000 characters already stored plus a 200-character block gives
    // 6200, so no event is logged.
    val isAtDecodeLimit = prevSize > 6144
    if (!isSingleLineChunk && !isAtDecodeLimit) {
      MetricsReporter.getInstance()
        .logChatBotEvent(
          ChatBotEvent.ParseResult(metadata, result.language, success, result.errors.isNotEmpty())
        )
    }

    // Extra actions are appended after the parser's own, so duplicates are possible.
    return if (extraCodeActions.isEmpty()) result
    else result.copy(actions = result.actions + extraCodeActions)
  }

  override fun parseChunk(response: ResponseChunk): Block {
    val result =
      when (response) {
        is CodeChunk -> {
          // Smart parsing for languages supported by IntelliJ.
          val roughLanguage = response.language
          val recognizer = LanguageRecognizer()
          val originalText = response.text
          val prevcode = prevBlocks.lastOrNull()
          val newLanguage =
            recognizer.recognize(originalText, prevcode?.text).let {
              if (roughLanguage == null) it
              else if (it?.base() == roughLanguage) it else roughLanguage
            }
          // With no language, or while indexing is running, no parser is tried; the default block
          // is logged as unsuccessful with no errors.
          val codeBlock =
            newLanguage?.takeIf { !DumbService.isDumb(project) }?.let { language ->
              // If DumbService.isDumb(project), then the next call will get skipped, it won't have
              // any value, so other components don't need to special-case dumb mode.
              val context =
                ReadAction.nonBlocking<PsiFile> {
                    // An empty file in the chosen language serves only as PSI context. The read
                    // action waits for smart mode and runs synchronously, blocking this call until
                    // it finishes.
                    PsiFileFactory.getInstance(project).createFileFromText(language.ideLanguage(), "")
                  }
                  .inSmartMode(project)
                  .executeSynchronously()
              parseCodeBlock(originalText, language, context, response.metadata)
            }
              ?: makeDefaultCodeBlock(originalText, newLanguage).also {
                MetricsReporter.getInstance()
                  .logChatBotEvent(
                    ChatBotEvent.ParseResult(response.metadata, it.language, false, false)
                  )
              }

          // Recorded before the early return, which skips the shared `result` path below.
          prevBlocks.add(codeBlock)
          return codeBlock
        }
        is ErrorChunk -> ErrorBlock(response.error, response.metadata)
        is TextChunk -> {
          // Topics found in the text are stored on the block for later use by createActionsBlock.
          TextBlock(response.text, response.metadata, TopicRecognizer.find(response.text), response.verified)
            .also { prevBlocks.add(it) }
        }

        is BlockedCodeChunk -> BlockedCodeBlock(response.metadata)
        is CitationsChunk -> CitationsBlock(response.citations.mapNotNull { (it as? Citation.Web)?.url }, response.metadata)
        else -> TextBlock(response.text, response.metadata, emptyList())
      }

    return result
  }

  override fun createActionsBlock(): ActionsBlock {
    // Topics from all text blocks, deduplicated, keeping first-seen order.
    val topics =
      prevBlocks.filterIsInstance<TextBlock>().flatMap { it.topics }.distinct()

    val dependencies =
      prevBlocks
        .filterIsInstance<CodeBlock>()
        // Dependencies of XML and Gradle code blocks are left out.
        .filterNot {
          // Blocks with a null language are kept, because null matches none of these types.
          it.language.let { lang ->
            lang == MimeType.XML || lang == MimeType.GRADLE || lang == MimeType.GRADLE_KTS
          }
        }
        .flatMap { it.dependencies }
        .distinct()

    val names = NameSuggestions.find(prevBlocks)
    // Takes metadata from the first block with a positive trace id, or NONE if there is none.
    return prevBlocks
      .firstOrNull { it.metadata.traceId > 0 }
      ?.let {
        ActionsBlock(it.metadata, topics, dependencies, names)
      } ?: ActionsBlock(SmlMetadata.NONE, topics, dependencies, names)
  }

  override fun runHallucinationDetector() {
    // Imports of all Kotlin code blocks go first, followed by the remaining fragments.
    val fences = prevBlocks.filterIsInstance<CodeBlock>().filter { it.language == MimeType.KOTLIN }
    // Only Kotlin fences are checked; with none, or with no fragments, no task is started.
    if (fences.isEmpty()) return
    val ktFragments = fences.flatMap { it.fragments }
    if (ktFragments.isEmpty()) return
    val (imports, other) = ktFragments.partition { it.type == CodeFragmentType.IMPORTS }
    // partition keeps the relative order within imports and within the other fragments.
    val fragments = imports + other
    // The detector receives the Kotlin fences' text joined by newlines, alongside the reordered
    // fragments.
    val code = fences.joinToString("\n") { it.text }
    val indicator = ProgressIndicatorBase()
    // Runs as a cancellable background task, so this method returns before detection finishes.
    ProgressManager.getInstance()
      .runProcessWithProgressAsynchronously(
        object : Task.Backgroundable(project, "Hallucination detector", true, null) {
          override fun run(progressIndicator: ProgressIndicator) {
            // Without plugin services the task ends silently.
            val services = AndroidPluginServices.current() ?: return
            services.computeAndLogHallucinations(
              project,
              fragments,
              code,
              MimeType.KOTLIN,
              prevBlocks.first().metadata,
            )
          }
        },
        indicator,
      )
  }

  /**
   * A language-agnostic parser that only chooses which actions to offer, with an SVG-only tweak;
   * it reports TEXT as its single language.
   */
  class DefaultCodeParser(
    private val offerInsert: Boolean = false,
    private val offerNewFile: Boolean = false,
    private val offerScratchFile: Boolean = false
  ) : CodeBlockParser {
    override val languages: List<MimeType> = listOf(MimeType.TEXT)
    override fun parse(
      response: String,
      metadata: SmlMetadata,
      language: MimeType,
      project: Project,
      context: PsiElement?,
      skipPostProcessing: Boolean
    ): CodeBlock {
      val actions = mutableListOf<CodeBlockAction>()
      if (offerInsert) {
        actions += CodeBlockAction.INSERT_AT_CURSOR
      }
      if (offerNewFile) {
        actions += CodeBlockAction.NEW_FILE
      }
      if (offerScratchFile) {
        actions += CodeBlockAction.SCRATCH_FILE
      }
      var processedText = response
      if (language == MimeType.SVG) {
        // Add the xmlns namespace to inline SVG images that lack it
        run {
          if (response.contains("<svg ") && !response.contains("xmlns=\"http://www.w3.org/2000/svg\"")) {
            val prefix = response.indexOf("<svg ") + "<svg ".length
            val before = response.substring(0, prefix)
            val after = response.substring(prefix)
            processedText = "$before" + "xmlns=\"http://www.w3.org/2000/svg\" " + after
          }
        }
      }
      // The raw response is kept as the first text field and the possibly patched text as the
      // second; every other list and map stays empty.
      return CodeBlock(
        metadata,
        response,
        processedText,
        language,
        emptyList(),
        emptyList(),
        emptyList(),
        emptyMap(),
        actions
      )
    }
  }
}
