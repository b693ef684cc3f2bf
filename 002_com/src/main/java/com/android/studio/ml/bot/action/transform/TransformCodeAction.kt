/*
 * Sends the code the editor offers for this action, together with an instruction, to the model and
 * shows the model's code as a diff against the file that can be refined later. actionPerformed
 * gathers the project, file, editor and language. If context sharing is off, it only stages a chat
 * query with the code in it. Otherwise it builds a prompt and hands over to doTransform.
 * doTransform runs the model in the background, parses the first fenced block of the reply, merges
 * it into the file on the EDT and opens the diff. getCodeAndLanguage splits a fenced reply into
 * its code and language.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.studio.ml.bot.action.EditorCodeAction
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.diff.RefineInfo
import com.android.studio.ml.bot.parse.BotResponseParserImpl
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.studio.ml.bot.parse.fromLanguage
import com.android.studio.ml.bot.parse.fromMarkdownLanguageName
import com.android.studio.ml.bot.parse.isJava
import com.android.studio.ml.bot.parse.isKotlin
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.toList
import org.jetbrains.annotations.VisibleForTesting

/**
 * An action which sends the user selection/file to Studio Bot with a given instruction and then
 * replaces the selection/file with the reply.
 */
abstract class TransformCodeAction : EditorCodeAction() {

  override fun isSupportedLanguage(project: Project, language: MimeType): Boolean {
    return language.isKotlin() || language.isJava()
  }

  /**
   * Besides the superclass check, the transforms flag must be on and a JvmCodeMerger must exist,
   * since every transform ends in one of its merge calls.
   */
  override fun isVisible(e: AnActionEvent): Boolean = super.isVisible(e) &&
    StudioBotFlags.areTransformsEnabled() && JvmCodeMerger.getInstance() != null

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /**
   * Returns without any message if the project, file, EditorImpl, PSI file, known language or
   * applicable code is missing.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return
    val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return
    val mimeType = MimeType.fromLanguage(psiFile.language) ?: return
    val studioBot = StudioBot.getInstance()

    // A null preamble or prefix becomes an empty string, so the prompt still has both messages.
    val preamble = getPreamble(mimeType) ?: ""
    val question = CodeSelectionExtractor.getInstance(mimeType).getApplicableCodeFrom(editor) ?: return
    val prefix = getQueryPrefix(project, mimeType) ?: ""

    // With context sharing off, no prompt is sent; the prefix and code are only placed in the chat
    // input.
    if (!studioBot.isContextAllowed(project)) {
      stageTransformQuery(project, prefix, question)
      return
    }
    val prompt = PromptBuilderImpl(project).apply {
      systemMessage {
        text(preamble, emptyList())
      }
      userMessage {
        text(prefix, emptyList())
        code(question, psiFile.language, listOf(virtualFile))
      }
    }.build()

    // The user message lists the virtual file as used, so this check throws IllegalStateException
    // if context sharing was turned off after the check above.
    if (prompt.messages.any { message ->
        message.chunks.any { chunk ->
          chunk.filesUsed.isNotEmpty()
        }
      } && !StudioBot.getInstance().isContextAllowed(project)) {
      error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }

    doTransform(prompt, project, editor, psiFile, prefix, question)
  }

  /**
   * Subclasses return true so that, with no selection and no successful merge, the reply is
   * appended to the file instead of being merged as a comment.
   */
  protected open fun isAppendAction(): Boolean {
    return false
  }

  protected fun stageTransformQuery(project: Project, prefix: String, selectedCode: String) {
    // With prefix "Add docs" and code "fun a() {}", the content is "Add docs\n```\nfun a()
    // {}\n```".
    val content = "$prefix\n```\n${selectedCode}\n```"
    service<StudioBot>().chat(project).stageChatQuery(content, StudioBot.RequestSource.EDITOR)
  }

  private fun doTransform(
    prompt: Prompt,
    project: Project,
    editor: EditorImpl,
    psiFile: PsiFile,
    query: String,
    selectedCode: String,
  ) {
    val scope = editor.disposable.createCoroutineScope()
    val studioBot = StudioBot.getInstance()
    // The range is read before launching, so the reply goes where the selection was when the
    // action ran.
    val selectionRange = CodeSelectionUtils.getSelectionRange(editor)

    scope.launch(Dispatchers.IO) {
      withBackgroundProgress(
        project,
        SmlBundle.message("sml.studiobot.ask.transform.progress.message"),
        true
      ) {
        // The whole flow is collected first. The first response text holding a fence is used; if
        // none has one, nothing is merged or shown.
        val responses = studioBot.model(project).generateContent(prompt).toList()
        val code =
          responses.map { it.text }.firstOrNull { it.contains("```") } ?: return@withBackgroundProgress
        val (block, language) = getCodeAndLanguage(code)

        val parser = BotResponseParserImpl(project)
        val responseChunk =
          parser.parseCodeBlock(block, language, psiFile, SmlMetadata.NONE)

        // The merger is looked up again because visibility was checked at an earlier time.
        val merger = JvmCodeMerger.getInstance() ?: return@withBackgroundProgress

        // The merge edits PSI and the diff opens UI, so both run on the EDT.
        withContext(Dispatchers.EDT) {
          // A selection is replaced. Without one, mergeBlock is tried first; if it returns null,
          // the reply is appended or merged as a comment.
          val mergedDocument =
            if (selectionRange != TextRange.EMPTY_RANGE) {
              merger.replaceSelection(responseChunk, psiFile, selectionRange)
            } else {
              merger.mergeBlock(responseChunk, psiFile) ?: if (isAppendAction()) {
                merger.appendBlock(responseChunk, psiFile)
              } else {
                merger.mergeBlockAsComment(responseChunk, psiFile)
              }
            }
          // The diff starts its history with this transform, so it can be refined and made again.
          val file = SmartPointerManager.createPointer(psiFile)
          // The original messages plus the reply as a model message form the conversation that
          // later refinements continue.
          val answered = PromptBuilderImpl(project).apply {
            addAll(prompt)
            modelMessage { code(responseChunk.text, psiFile.language, listOf(psiFile.virtualFile)) }
          }.build()
          val initial = TransformRequest.Initial(query, selectedCode, file, selectionRange)
          BotDiffLauncher.INSTANCE.showDiff(project, psiFile, mergedDocument.text, merger,
            RefineInfo(answered, initial, file, selectionRange, isRegeneration = false))
        }
      }
    }
  }

  companion object {
    /**
     * Extracts the actual code and its language from a markdown formatted code block.
     */
    @VisibleForTesting
    fun getCodeAndLanguage(codeBlock: String): Pair<String, MimeType?> {
      // For "see ```kotlin\nval x = 1\n``` done", this gives "kotlin\nval x = 1\n". With no fence
      // at all, substringAfter keeps the whole text.
      val codeBlockContent = codeBlock
        .replace("\r\n", "\n")
        .substringAfter("```")
        .substringBeforeLast("```")
      // The first line of the fenced content is taken as a language tag, such as "kotlin".
      val potentialLanguageSpecifier = codeBlockContent.substringBefore("\n").trim()
      // A fence with nothing after it, as in "```\nfoo\n```", gives an empty specifier, so the
      // language is guessed from the content instead. Blank lines around the code are dropped; the
      // indent of its first line stays.
      return if (potentialLanguageSpecifier.isEmpty()) {
        codeBlockContent.trimEnd().trimStart('\n') to LanguageRecognizer().recognize(codeBlockContent)
      } else {
        // Continuing the example, the code is "val x = 1" and the language comes from "kotlin".
        codeBlockContent.substringAfter("\n").trimEnd().trimStart('\n') to
          MimeType.fromMarkdownLanguageName(potentialLanguageSpecifier)
      }
    }
  }
}
