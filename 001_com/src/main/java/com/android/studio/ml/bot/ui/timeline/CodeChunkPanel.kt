package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.toCodeBlock
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.afterLaFChanges
import com.android.studio.ml.util.registerUiInspectorInfoProvider
import com.android.studio.ml.util.revalidateAndRepaint
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.tools.idea.studiobot.MimeType
import com.android.studio.ml.bot.parse.language
import com.intellij.codeInsight.daemon.OutsidersPsiFileSupport
import com.intellij.codeInsight.editorActions.TextBlockTransferable
import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.codeInsight.folding.impl.actions.ExpandAllRegionsAction
import com.intellij.icons.AllIcons
import com.intellij.idea.ActionsBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.actions.CopyAction
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.observable.util.whenKeyPressed
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiFile
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLabel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel

import java.awt.Font
import java.awt.datatransfer.Transferable
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

/**
 * Displays the [MessageChunk.CodeMessageChunk] of the model's response.
 */
class CodeChunkPanel(
  private val project: Project,
  disposable: Disposable,
  val messagePanel: MessagePanel,
) : ChunkPanel<MessageChunk.CodeMessageChunk>(disposable) {

  private val logger = thisLogger()

  private class CodeTextField(project: Project, disposable: Disposable) :
    EditorTextField(project, FileTypes.PLAIN_TEXT) {
    var initialized = false
    private var initializedEditor: Editor? = null
    var psiFile: PsiFile? = null
    init {
      setDisposedWith(disposable)

      setViewer(false)
      setOneLineMode(false)
      updateColors()
      // Tab is consumed so it moves focus out of the field instead of being handled as a key in
      // the editor. Shift+Tab moves focus backwards.
      whenKeyPressed { event ->
        if (event.keyCode != KeyEvent.VK_TAB) return@whenKeyPressed
        event.consume()
        if (event.modifiersEx and InputEvent.SHIFT_DOWN_MASK == InputEvent.SHIFT_DOWN_MASK) {
          transferFocusBackward()
        }
        else {
          transferFocus()
        }
      }
      val editorScheme = EditorColorsManager.getInstance().globalScheme
      // Uses the editor scheme's font face at the default label size, so code text matches the
      // size of the surrounding chat text.
      font = editorScheme.getFont(EditorFontType.PLAIN).deriveFont(Font.PLAIN, JBLabel().font.size.toFloat())

      addSettingsProvider {
        it.setHorizontalScrollbarVisible(false)
        it.setVerticalScrollbarVisible(false)
        // A 4-pixel line in the background color works as padding. It must be redrawn when the
        // background changes.
        it.setBorder(JBUI.Borders.customLine(background, 4))
        it.settings.apply {
          isLineNumbersShown = false
          isLineMarkerAreaShown = false
          isFoldingOutlineShown = false
          additionalColumnsCount = 0
          additionalLinesCount = 0
          isRightMarginShown = false
          isCaretRowShown = false
          isUseSoftWraps = true
          isPaintSoftWraps = true
        }
      }

      // After a look-and-feel change, the colors and the background-colored border are rebuilt,
      // because both were captured from the old theme.
      afterLaFChanges(disposable) {
        updateColors()
        getEditor()?.setBorder(JBUI.Borders.customLine(background, 4))
      }
    }

    // Runs one-time setup on the first call that finds each new editor. Calls made before the editor
    // exists return null and leave the setup pending.
    override fun getEditor(): Editor? {
      val editor = super.getEditor() ?: return null
      // Only the flag check is locked. The flag is set before the setup below runs, so a second
      // caller returns the editor at once and the setup never runs twice for one editor.
      synchronized(this) {
        if (initialized && initializedEditor === editor) return editor
        initialized = true
        initializedEditor = editor
      }

      (editor as? EditorEx)?.setCaretEnabled(false)
      (editor as? EditorEx)?.setViewer(true)
      // A file starting with a comment gets its fold regions built and then fully expanded, so the
      // leading comment is not shown folded.
      psiFile?.let { psiFile ->
        if (psiFile.firstChild is PsiComment) {
          CodeFoldingManager.getInstance(project).updateFoldRegions(editor)
          ExpandAllRegionsAction().actionPerformed(editor, DataContext.EMPTY_CONTEXT)
        }
      }
      return editor
    }

    private fun updateColors() {
      background = EditorColorsManager.getInstance().globalScheme.defaultBackground
      border = JBUI.Borders.customLine(
        StudioBotUi.Colors.Timeline.Chunk.codeChunkBorder(),
        1
      )
    }
  }

  private val editorTextField = CodeTextField(project, disposable)

  private val copyAction = object : AnAction() {
    init {
      templatePresentation.text = ActionsBundle.message("action.EditorCopy.text")
      templatePresentation.icon = AllIcons.Actions.Copy
    }

    private fun logCopyAction() {
      val event = ChatBotEvent.ActionInvoked(
        chunk.metadata,
        ChatBotEvent.FollowUpAction.COPY_BUTTON,
        editorTextField.editor?.language,
      )
      MetricsReporter.getInstance().logChatBotEvent(event)
      // The local metrics event is always logged. The model provider receives it only when
      // analytics are opted in.
      if (isAnalyticsOptedIn()) {
        ModelProvider.activeModelProvider().reportClientEvent(event)
      }
    }

    override fun actionPerformed(e: AnActionEvent) {
      val editor = editorTextField.editor ?: return
      logCopyAction()
      // A block that needs dependencies is copied as its display file provider gives it, with them. Otherwise this falls back
      // to the chunk's own text when the editor copy produces nothing, so the clipboard is always set.
      val transferable = chunk.code.takeIf { it.dependencies.isNotEmpty() }
        ?.let { DisplayFileProvider.getInstance(it.language ?: MimeType.TEXT).getTransferable(editor, it.toCodeBlock(), project) }
        ?: getTransferableByCopyAction(editor) ?: getTransferableByChunk()
      CopyPasteManager.getInstance().setContents(transferable)
    }

    /**
     * Obtains text from [CopyAction] with all text of code block selected, so that the copied
     * content carries the same information as the EditorCopy action in source code editors.
     * The previous carets and selections are restored afterwards.
     * {@return Transferable for all text in the code block, or null if none was produced}.
     */
    private fun getTransferableByCopyAction(editor: Editor): Transferable? {
      // The copy needs a full selection, so the user's carets and selections are saved first. The
      // finally block restores them even if getSelection throws.
      val caretsAndSelections = editor.caretModel.caretsAndSelections
      return try {
        editor.selectionModel.setSelection(0, editor.document.textLength)
        CopyAction.getSelection(editor)
      }
      finally {
        editor.caretModel.setCaretsAndSelections(caretsAndSelections)
      }
    }

    /** Builds a transferable from the whole text of the chunk together with its code chunk
     * data. {@return Transferable for all text in the code block} */
    private fun getTransferableByChunk(): Transferable {
      return TextBlockTransferable(
        chunk.code.text,
        listOfNotNull(CodeChunkTransferableData.forCodeChunk(chunk.code, chunk.code.text)),
        null
      )
    }
  }

  private val toolbarActionGroup = DefaultActionGroup(copyAction)
  private val toolbar = ActionManager.getInstance().createActionToolbar(
    "StudioBotCodeChunkToolbar",
    toolbarActionGroup,
    true,
  ).apply {
    // Actions take their data context from the code field.
    targetComponent = editorTextField
  }


  init {
    border = JBUI.Borders.empty()
    isOpaque = false
    val contentPanel = BorderLayoutPanel().apply {
      addToCenter(editorTextField)
      toolbar.component.apply {
        isOpaque = false
        isVisible = false
        border = JBUI.Borders.emptyTop(8)
        addToBottom(this)
      }
    }
    contentPanel.isOpaque = false

    setContent(contentPanel)
    registerUiInspectorInfoProvider(this) {
      mapOf(
        "language" to editorTextField.fileType.defaultExtension,
      )
    }

    actionsPanel.border = JBUI.Borders.emptyTop(4)
  }

  @RequiresEdt
  override fun displayChunk() {
    logger.trace("Displaying code chunk: $chunk")

    val file = createFileForDisplay(project, chunk.code)
    editorTextField.psiFile = file

    // If the view provider has no document, a new one is built from the chunk text.
    val document = file.viewProvider.document
                   ?: EditorFactory.getInstance().createDocument(chunk.code.text)
    editorTextField.document = document
    editorTextField.fileType = chunk.fileType

    val (toolbarActions, tagActions) = splitActionsByLocation(chunk.actions)
    setToolbarActions(toolbarActions)
    setActions(tagActions)
    revalidateAndRepaint(this)
  }

  /**
   * Splits a list of actions into sets that appear in the code chunk toolbar or are part of
   * other actions
   */
  private fun splitActionsByLocation(actions: List<ChunkAction>):
    Pair<List<ChunkAction>, List<ChunkAction>> {
    val toolbarActions = mutableListOf<ChunkAction>()
    val tagActions = mutableListOf<ChunkAction>()
    // The when expression picks the target list. Actions keep their input order within each list.
    actions.forEach { action ->
      when (action) {
        is ChunkAction.ApplyChanges,
        is ChunkAction.AcceptChanges,
        is ChunkAction.InsertAtCursor,
        is ChunkAction.InsertIntoNewFile,
        is ChunkAction.ScratchFile,
        is ChunkAction.InsertDependencies -> toolbarActions
        else -> tagActions
      }.add(action)
    }
    return toolbarActions to tagActions
  }

  private fun setToolbarActions(toolbarActions: List<ChunkAction>) {
    // The group is rebuilt on every display call, so repeated calls do not duplicate actions and
    // Copy always stays first.
    toolbarActionGroup.removeAll()
    toolbarActionGroup.addAction(copyAction)
    toolbarActionGroup.addAll(toolbarActions)
    // The toolbar starts hidden and is shown once the chunk's actions are known.
    toolbar.component.isVisible = true
  }

  /**
   * Returns a file for the code chunk that can be placed in an [EditorTextField].
   */
  private fun createFileForDisplay(project: Project, codeBlock: SmlConversation.CodeChunk): PsiFile {
    // A chunk without a language is displayed as plain text.
    val language = codeBlock.language ?: MimeType.TEXT
    val psiFile = DisplayFileProvider.getInstance(language).getDisplayFile(project, codeBlock.toCodeBlock())
    val virtualFile = psiFile.viewProvider.virtualFile

    // Attach the original code chunk and its citations to the file.
    virtualFile.setOriginalCodeChunk(codeBlock)
    virtualFile.setCitations {
      messagePanel.getCitationsAndText(codeBlock.text)
    }

    // Mark the file as an outsider, then make it read-only.
    OutsidersPsiFileSupport.markFile(virtualFile)
    virtualFile.setWritable(false)

    return psiFile
  }
}
