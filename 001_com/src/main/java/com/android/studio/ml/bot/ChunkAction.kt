package com.android.studio.ml.bot

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.action.DefaultInsertionProcessor
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.bot.parse.CodeBlockParser
import com.android.studio.ml.bot.parse.fileType
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.intellij.testFramework.LightVirtualFile
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

/** The code block as the code parsers and mergers take it, unparsed. */
fun SmlConversation.CodeChunk.toCodeBlock() = CodeBlock(metadata, text, text, language, fragments, emptyList(), dependencies, emptyMap(), emptyList())

/** An action offered with a chunk of an answer; the chat timeline shows and performs it on the project of its event. */
sealed class ChunkAction(text: String) : AnAction(text) {
  /** The id the action is registered under while it is shown. */
  val actionId = "StudioBot.ChunkAction.${ids.incrementAndGet()}"

  abstract val chunk: SmlConversation.ResponseChunk

  /** Whether the action can run in the context of [e]. */
  fun isEnabled(e: AnActionEvent): Boolean {
    update(e)
    return e.presentation.isEnabled
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project?.let(::canPerform) ?: false
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.ActionInvoked(chunk.metadata, ChatBotEvent.FollowUpAction.fromChunkAction(this), (chunk as? SmlConversation.CodeChunk)?.language))
    perform(project)
  }

  protected open fun canPerform(project: Project) = true

  protected abstract fun perform(project: Project)

  /** The editor the user works in. */
  protected fun editor(project: Project): Editor? = FileEditorManager.getInstance(project).selectedTextEditor

  /** Writes [text] over the whole document of [editor], as one undoable command. */
  protected fun replaceText(project: Project, editor: Editor, text: String) =
    WriteCommandAction.runWriteCommandAction(project) { editor.document.setText(text) }

  /** A code block's changes to project files, [metadata] telling which file gets which text. */
  sealed class FileChangeAction(text: String, private val chunkIndex: Long?, private val metadata: () -> List<IntegrateCodeBlockMetadata>) : ChunkAction(text) {
    private fun changes() = metadata().flatMap { if (it is IntegrateCodeBlockMetadata.FileChanges) it.changes else listOf(it as IntegrateCodeBlockMetadata.FileChange) }
      .filter { chunkIndex == null || it.codeBlockIndex.toLong() == chunkIndex }

    override fun canPerform(project: Project) = changes().isNotEmpty()

    override fun perform(project: Project) = changes().forEach { change ->
      val document = LocalFileSystem.getInstance().findFileByPath(change.filePath)?.let { FileDocumentManager.getInstance().getDocument(it) } ?: return@forEach
      WriteCommandAction.runWriteCommandAction(project) { document.setText(change.newText) }
    }
  }

  class ApplyChanges(override val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope, chunkIndex: Long? = null, metadata: () -> List<IntegrateCodeBlockMetadata> = { emptyList() }) :
    FileChangeAction(SmlBundle.message("sml.studiobot.codeBlock.action.applyChanges"), chunkIndex, metadata)

  class AcceptChanges(override val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope, chunkIndex: Long? = null, metadata: () -> List<IntegrateCodeBlockMetadata> = { emptyList() }) :
    FileChangeAction(SmlBundle.message("sml.studiobot.codeBlock.action.acceptChanges"), chunkIndex, metadata)

  /** Inserts the code at the caret of the open editor. */
  class InsertAtCursor(override val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope, val citations: () -> List<Citation> = { emptyList() }) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.insertAtCursor")) {
    override fun canPerform(project: Project) = editor(project) != null

    override fun perform(project: Project) {
      val editor = editor(project) ?: return
      WriteCommandAction.runWriteCommandAction(project) { editor.document.insertString(editor.caretModel.offset, chunk.text) }
    }
  }

  /** Writes the code into a new file, through the insertion processor of its language, and opens it. */
  class InsertIntoNewFile(override val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope, val citations: () -> List<Citation> = { emptyList() }) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.insertIntoNewFile")) {
    override fun canPerform(project: Project) = project.guessProjectDir() != null

    override fun perform(project: Project) {
      DefaultInsertionProcessor.getInstance(chunk.language ?: MimeType.TEXT).insertCodeBlockIntoNewFile(chunk.toCodeBlock(), true, project, this) {}
    }
  }

  /** Opens the code in a scratch file of its language. */
  class ScratchFile(override val chunk: SmlConversation.CodeChunk, val scope: CoroutineScope) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.scratchFile")) {
    override fun perform(project: Project) {
      val type = fileType(chunk.language ?: MimeType.TEXT)
      FileEditorManager.getInstance(project).openFile(LightVirtualFile("scratch.${type?.defaultExtension ?: "txt"}", chunk.text), true)
    }
  }

  /** Merges the code, a manifest fragment, into the project's primary manifest. */
  class InsertManifest(override val chunk: SmlConversation.CodeChunk) : ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.insertManifest")) {
    override fun canPerform(project: Project) = AndroidPluginServices.current() != null

    override fun perform(project: Project) {
      val services = AndroidPluginServices.current() ?: return
      val manifest = ModuleManager.getInstance(project).modules.firstNotNullOfOrNull { services.getPrimaryManifest(it) } ?: return
      services.addManifestFragment(project, manifest, chunk.text)
    }
  }

  /** Adds the code, resources, to the project's resource files. */
  class InsertResources(override val chunk: SmlConversation.CodeChunk) : ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.insertResources")) {
    override fun canPerform(project: Project) = AndroidPluginServices.current() != null

    override fun perform(project: Project) {
      AndroidPluginServices.current()?.addResourceFile(project, chunk.text, true)
    }
  }

  /** Adds the dependencies the code needs to the project's first module. */
  class InsertDependencies(override val chunk: SmlConversation.CodeChunk) : ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.addDependencies")) {
    override fun canPerform(project: Project) = AndroidPluginServices.current() != null

    override fun perform(project: Project) {
      val language = chunk.language ?: return
      val dependencies = CodeBlockParser.getInstance(language)?.parse(chunk.text, chunk.metadata, language, project, null, false)?.dependencies
      val module = ModuleManager.getInstance(project).modules.firstOrNull() ?: return
      if (!dependencies.isNullOrEmpty()) AndroidPluginServices.current()?.addDependencies(module, dependencies)
    }
  }

  /** Merges the code, or only its documentation, into the file of the open editor. */
  class MergeSuggestion(override val chunk: SmlConversation.CodeChunk, val merger: JvmCodeMerger, val docsOnly: Boolean = false) :
    ChunkAction(SmlBundle.message(if (docsOnly) "sml.studiobot.codeBlock.action.mergeSuggestionDocsOnly" else "sml.studiobot.codeBlock.action.mergeSuggestion")) {
    override fun canPerform(project: Project) = editor(project) != null

    override fun perform(project: Project) {
      val editor = editor(project) ?: return
      val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
      merger.mergeBlock(chunk.toCodeBlock(), file, docsOnly)?.let { replaceText(project, editor, it.text) }
    }
  }

  /** Opens the page about a [topic] of the answer. */
  class BrowseTopicAction(val topic: String, val url: String, override val chunk: SmlConversation.EndOfMessage) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.browseTopic", topic)) {
    override fun perform(project: Project) = BrowserUtil.browse(url)
  }

  /** Offers the answer's suggested names; the chosen one replaces the current name in the open editor. */
  class InsertNameSuggestions(override val chunk: SmlConversation.EndOfMessage) :
    ChunkAction(SmlBundle.message("sml.studiobot.codeBlock.action.insertNameSuggestions")) {
    override fun canPerform(project: Project) = editor(project) != null && chunk.nameSuggestions != null

    override fun perform(project: Project) {
      val editor = editor(project) ?: return
      val names = chunk.nameSuggestions ?: return
      JBPopupFactory.getInstance().createPopupChooserBuilder(names.proposedNames).setItemChosenCallback { name ->
        replaceText(project, editor, editor.document.text.replace(Regex("\\b${Regex.escape(names.currentName)}\\b"), name))
      }.createPopup().showInFocusCenter()
    }
  }

  private companion object {
    val ids = AtomicLong()
  }
}
