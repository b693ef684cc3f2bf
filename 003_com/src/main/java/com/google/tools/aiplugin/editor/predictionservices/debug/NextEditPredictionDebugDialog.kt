/*
 * Builds a non-modal debug dialog for next-edit prediction with three tabs. Events lists the
 * PredictionEvents collected from PredictionService and lets the user predict, apply, save and
 * inject diffs, accept the active control, and change the config. Diff Playground renders a line
 * and character diff of two text panes. Control Playground creates controls from those panes' edit
 * script inside a scratch editor. The before and after panes are shared state: selecting a Success
 * event fills them from the prediction's first chunk, and every edit to the before pane is copied
 * into the playground editor. The playground editor, the event collection job and the message-bus
 * subscription are all released through the dialog's disposable.
 */
package com.google.tools.aiplugin.editor.predictionservices.debug

import com.android.studio.ml.suggestion.session.SuggestionControlSessionManager
import com.android.studio.ml.util.createCoroutineScope
import com.google.tools.aiplugin.editor.prediction.Config
import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.prediction.Differ
import com.google.tools.aiplugin.editor.prediction.LineAction
import com.google.tools.aiplugin.editor.prediction.LineType
import com.google.tools.aiplugin.editor.prediction.Prediction
import com.google.tools.aiplugin.editor.prediction.PredictionEvent
import com.google.tools.aiplugin.editor.predictionservices.PredictionService
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.session.NextEditPredictionControlSession
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorTabPresentationUtil
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ItemEvent
import javax.swing.BoxLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextPane
import javax.swing.event.DocumentEvent
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * Every component is built and wired in init, and init() is called last, because DialogWrapper
 * reads createCenterPanel only then and root must already be filled.
 */
@Suppress("DEPRECATION")
class NextEditPredictionDebugDialog(val project: Project): DialogWrapper(project) {
  /**
   * Holds the tab pane and is the panel returned by createCenterPanel.
   */
  val root = JPanel()
  val apply = javax.swing.JButton("Apply")
  val saveDiff = javax.swing.JButton("Save Diff")
  val accept = javax.swing.JButton("Accept via Editor")
  val inject = javax.swing.JButton("Inject Diff")
  /**
   * Set only when a Success event is selected and read by Save Diff. Selecting any other event
   * leaves it at the last Success.
   */
  var lastPrediction: Prediction? = null
  /**
   * Starts as the predictor's current config and is replaced by a new Config each time Reconfigure
   * is pressed.
   */
  var config: Config
  private val diffHistoryManager = InjectedDiffHistoryManager.getInstance(project)
  private val diffHistoryModel = DefaultComboBoxModel<DiffHistoryEntry>()
  private val diffHistoryComboBox = ComboBox(diffHistoryModel)
  /**
   * Holds FileTarget items for the open files. Because the combo box is editable, its selected
   * item may also be a typed String path.
   */
  private val fileComboBoxModel = DefaultComboBoxModel<Any>()
  private val fileComboBox = ComboBox(fileComboBoxModel)

  /**
   * The before and after panes feed the diff renderer, the Inject Controls edit script and the
   * Reset text. The event combo overwrites both of them.
   */
  private val before = JTextPane()
  private val after = JTextPane()
  private val controlPlaygroundEditor: Editor
  private val aggregationPolicyComboBox: ComboBox<AggregationPolicy>

  init {
    config = project.service<PredictionService>().predictor.config

    // Non-modal, so the IDE editors stay usable while the dialog is open.
    isModal = false
    title = "Next Edit Prediction Controller"

    isResizable = true
    root.minimumSize = Dimension(1000, 600)

    root.layout = BorderLayout()
    val tabs = JBTabbedPane()

    // Events Tab
    val tabMain = JPanel()
    tabs.addTab("Events", tabMain)
    tabMain.layout = BorderLayout()
    // Diff Playground Tab
    val tabDiff = createDiffPlaygroundTab(before, after)
    tabs.addTab("Diff Playground", tabDiff)

    // Control Playground Tab
    val tabControlPlayground = JPanel(BorderLayout())

    // Create an editor for the playground
    val fileType = PlainTextFileType.INSTANCE
    // createDiffPlaygroundTab has already run at this point, so the playground starts with the
    // before pane's initial text.
    val playgroundFile = LightVirtualFile("control-playground.txt", fileType, before.text)
    val document = checkNotNull(VirtualFileUtil.findDocument(playgroundFile))
    val editorFactory = EditorFactory.getInstance()
    // The final true argument asks EditorFactory for a viewer editor. Its text is changed only
    // through document writes, by Reset and the before-pane listener.
    controlPlaygroundEditor = editorFactory.createEditor(document, project, playgroundFile, true)
    controlPlaygroundEditor.settings.isLineNumbersShown = true
    // Editors from EditorFactory must be released, so release is tied to dialog disposal.
    Disposer.register(disposable) { editorFactory.releaseEditor(controlPlaygroundEditor) }

    tabControlPlayground.add(controlPlaygroundEditor.component, BorderLayout.CENTER)

    val playgroundControls = JPanel(VerticalFlowLayout())
    tabControlPlayground.add(playgroundControls, BorderLayout.WEST)

    playgroundControls.add(JBLabel("Aggregation policy:"))
    val policyModel = DefaultComboBoxModel(AggregationPolicy.entries.toTypedArray())
    aggregationPolicyComboBox = ComboBox(policyModel)
    aggregationPolicyComboBox.renderer = AggregationPolicyRenderer()
    playgroundControls.add(aggregationPolicyComboBox)

    val injectControlsButton = JButton("Inject Controls")
    // Diffs the two panes, then builds controls against the playground editor with the chosen
    // aggregation policy. If no controls result, nothing is launched.
    injectControlsButton.addActionListener {
      val beforeText = before.text
      val afterText = after.text
      val editScript = Differ.bestEditScript(beforeText, afterText)
      val selectedPolicy = aggregationPolicyComboBox.selectedItem as AggregationPolicy
      val controlsWithChunks = ControlCreator.getInstance(project).createControlsFromEditScript(
        editScript,
        controlPlaygroundEditor,
        selectedPolicy
      )
      if (controlsWithChunks.isEmpty()) return@addActionListener

      // The scope comes from the dialog's disposable, so the injection coroutine ends when the
      // dialog closes.
      disposable.createCoroutineScope().launch {
        InjectControlsCoroutine(project, this@NextEditPredictionDebugDialog, controlsWithChunks)
      }
    }
    playgroundControls.add(injectControlsButton)

    val resetButton = JButton("Reset").apply {
      addActionListener {
        // Document changes need a write command. Reset restores the before-pane text, undoing
        // whatever the injected controls changed.
        WriteCommandAction.runWriteCommandAction(project) {
          controlPlaygroundEditor.document.setText(before.text)
        }
        controlPlaygroundEditor.component.requestFocusInWindow()
      }
    }
    playgroundControls.add(resetButton)

    tabs.addTab("Control Playground", tabControlPlayground)

    root.add(tabs, BorderLayout.CENTER)

    val response = JPanel()
    tabMain.add(response, BorderLayout.CENTER)
    response.layout = BorderLayout()

    val textArea = JTextArea()
    val scrollPane = JBScrollPane(textArea)
    response.add(scrollPane, BorderLayout.CENTER)
    textArea.isEditable = false
    textArea.border = IdeBorderFactory.createBorder()

    // Filled by EventsCollector as the prediction service emits events.
    val events = DefaultComboBoxModel<PredictionEvent>()
    val combo =  ComboBox(events)
    response.add(combo, BorderLayout.NORTH)

    val controls = JPanel()
    response.add(controls, BorderLayout.WEST)
    controls.layout = VerticalFlowLayout()

    val predictButton = JButton("Predict")
    predictButton.addActionListener {
      val service = project.service<PredictionService>()
      service.predict()
    }
    controls.add(predictButton)

    // Stays disabled until a Success event is selected in the event combo.
    apply.isEnabled = false
    controls.add(apply)

    apply.addActionListener {
      // Only a selected Success event can be applied. An exception thrown while applying is shown
      // as its message in the text area instead of escaping the listener.
      val event = events.selectedItem as? PredictionEvent.Success ?: return@addActionListener
      try { applyPrediction(event.prediction) }
      catch (e: Exception) {
        textArea.text = e.message
      }
    }

    saveDiff.isEnabled = false
    controls.add(saveDiff)

    saveDiff.addActionListener {
      val prediction = lastPrediction ?: return@addActionListener
      // Saves the reason and the diff's text form. The history dropdown is then reloaded, and that
      // reload clears its selection.
      val entry = DiffHistoryEntry(prediction.reason, prediction.diff.toString())
      diffHistoryManager.add(entry)
      updateHistoryDropdown()
      root.requestFocusInWindow()
    }

    controls.add(accept)
    accept.addActionListener { acceptActiveControl() }

    controls.add(TitledSeparator("Config"))

    val delay = addField(controls, "Delay", "ms")
    delay.text = config.autoPredictDelay.toString()

    val maxDocs = addField(controls, "Docs", "")
    maxDocs.text = config.maxNumberOfDocuments.toString()

    val maxChangedPerDoc = addField(controls, "per Doc", "")
    maxChangedPerDoc.text = config.maxChangesPerDocument.toString()

    val ignoreOutdated = JCheckBox("Ignore outdated")
    ignoreOutdated.isSelected = config.ignoreOutdated
    controls.add(ignoreOutdated)

    val reconfigure = JButton("Reconfigure")
    reconfigure.addActionListener {
      val outdated = ignoreOutdated.isSelected
      // Non-numeric input becomes 0 and is written back to the field. For example, "abc" turns
      // into "0".
      val cd = delay.getNumberFrom()
      val md = maxDocs.getNumberFrom()
      val mc = maxChangedPerDoc.getNumberFrom()
      // Arguments go by position: delay, ignore-outdated, changes per document, then document
      // count. This order must match Config's constructor.
      config = Config(cd, outdated, mc, md)

      val service = project.service<PredictionService>()
      service.updateConfig(config)
    }
    controls.add(reconfigure)

    // Inject Prediction Panel
    val injectPanel = JPanel()
    injectPanel.layout = BorderLayout()
    tabMain.add(injectPanel, BorderLayout.SOUTH)
    val injectControls = JPanel()
    injectControls.layout = VerticalFlowLayout()
    injectPanel.add(injectControls, BorderLayout.WEST)

    val injectedDiffText = JTextArea()

    injectControls.add(inject)
    inject.addActionListener {
      // A target is needed: either the path of an open file or a typed path. Without one, nothing
      // happens.
      val path = getSelectedPath() ?: return@addActionListener
      val diffText = injectedDiffText.text
      injectPrediction(path, diffText)
    }

    val clearButton = JButton("Clear")
    injectControls.add(clearButton)
    clearButton.addActionListener {
      // Clearing the text first matters: setting the selection to null fires no SELECTED event, so
      // the old diff text would otherwise stay.
      injectedDiffText.text = ""
      diffHistoryComboBox.selectedItem = null
      root.requestFocusInWindow()
    }

    injectControls.add(JBLabel("Target:"))
    // Editable, so a path to a file that is not open can be typed in.
    fileComboBox.isEditable = true
    updateFileComboBox()
    injectControls.add(fileComboBox)

    injectPanel.add(diffHistoryComboBox, BorderLayout.NORTH)
    updateHistoryDropdown()
    diffHistoryComboBox.renderer = DiffHistoryRenderer()

    diffHistoryComboBox.addItemListener { e ->
      if (e.stateChange == ItemEvent.SELECTED) {
        val selected = e.item as? DiffHistoryEntry ?: return@addItemListener
        injectedDiffText.text = selected.diffText
      }
    }

    injectPanel.add(injectedDiffText, BorderLayout.CENTER)
    injectedDiffText.border = IdeBorderFactory.createBorder()
    injectedDiffText.rows = 10

    injectedDiffText.document.addDocumentListener(object : javax.swing.event.DocumentListener {
      override fun insertUpdate(e: javax.swing.event.DocumentEvent?) = updateTargetFromDiff()
      override fun removeUpdate(e: javax.swing.event.DocumentEvent?) = updateTargetFromDiff()
      override fun changedUpdate(e: javax.swing.event.DocumentEvent?) = updateTargetFromDiff()

      private fun updateTargetFromDiff() {
        // Picks the open file named in the diff's "---" header. For example, text starting "---
        // /src/a.kt" selects the FileTarget whose path is "/src/a.kt". If no open file matches,
        // the selection is unchanged.
        val path = parsePathFromDiff(injectedDiffText.text) ?: return
        val index = fileComboBoxModel.asSequence().indexOfFirst {
          (it as? FileTarget)?.file?.path == path
        }
        // Sets the index only when it differs, so repeated keystrokes do not refire selection
        // changes.
        if (index >= 0 && fileComboBox.selectedIndex != index) {
          fileComboBox.selectedIndex = index
        }
      }
    })

    combo.addItemListener { e ->
      if (e.stateChange == ItemEvent.SELECTED) {
        val item = e.item as PredictionEvent
        // Both buttons are disabled first, and only a Success event enables them again.
        apply.isEnabled = false
        saveDiff.isEnabled = false

        when (item) {
          is PredictionEvent.Success -> {
            lastPrediction = item.prediction
            textArea.text = item.prediction.diff.toString() + "\n" + item.prediction.es

            val chunk = item.prediction.diff.chunks.first()

            // Before keeps context and removed lines, and after keeps context and added lines.
            // Contents are joined with no separator, so each line supplies its own newline. For
            // example, ctx "a\n", REMOVED "b\n", ADDED "c\n" gives before "a\nb\n" and after
            // "a\nc\n". Setting before also rewrites the playground editor through its listener.
            before.text = chunk.lines.filter { it.type != LineType.ADDED }.joinToString("") { it.content }
            after.text = chunk.lines.filter { it.type != LineType.REMOVED }.joinToString("") { it.content }

            apply.isEnabled = true
            saveDiff.isEnabled = true
          }
          is PredictionEvent.Fail -> textArea.text = item.message
          is PredictionEvent.Initiated -> textArea.text = "Predicting..."
          is PredictionEvent.Forced -> textArea.text = "Force predicting..."
          is PredictionEvent.LlmRequest -> textArea.text = item.prompt
          is PredictionEvent.LlmResponse -> textArea.text = item.response
          is PredictionEvent.Outdated -> {
            // The diff is shown for inspection only. Apply stays disabled for an outdated
            // prediction.
            textArea.text = item.prediction.diff.toString()
            apply.isEnabled = false
          }
          is PredictionEvent.Flushed -> textArea.text = "[sync event]"
        }
      }
    }

    // Listeners
    // Records prediction events
    val service = project.service<PredictionService>()
    // The collector runs in the service's own scope, not the dialog's, so it is cancelled
    // explicitly when the dialog is disposed.
    val eventsJob = service.cs.launch {
      EventsCollector(service, events)
    }
    Disposer.register(disposable) { eventsJob.cancel() }

    // Subscribes to the file open/close events to update the "Target" combobox
    // and syncs its selection when switching files via tabs
    val connection = project.messageBus.connect(disposable)
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpened(source: FileEditorManager, file: VirtualFile) { updateFileComboBox() }
      override fun fileClosed(source: FileEditorManager, file: VirtualFile) { updateFileComboBox() }
      // Follows the active editor tab, unless an injected diff names a different path. In that
      // case the diff's target is kept.
      override fun selectionChanged(event: FileEditorManagerEvent) {
        val file = event.newFile ?: return
        val injectedPath = parsePathFromDiff(injectedDiffText.text)
        // If there's an injected diff and the newly selected file is different from the one in the diff
        if (injectedPath != null && injectedPath != file.path) return
        // Sync the combobox
        val index = fileComboBoxModel.asSequence().indexOfFirst { (it as? FileTarget)?.file == file }
        if (index >= 0) {
          fileComboBox.selectedIndex = index
        }
      }
    })

    // Must stay last: it builds the dialog from createCenterPanel, so root has to be complete
    // first.
    init()
  }

  override fun createCenterPanel(): JPanel = root

  /**
   * Lays out the before and after panes side by side above a read-only result pane, which the diff
   * renderer fills.
   */
  private fun createDiffPlaygroundTab(before: JTextPane, after: JTextPane): JPanel {
    val panel = JPanel()
    panel.layout = BorderLayout()

    val fixedFont = Font("Monospaced", Font.PLAIN, 14)
    before.font = fixedFont
    after.font = fixedFont

    val result = JTextPane()
    result.font = fixedFont

    val files = JPanel()
    files.layout = BoxLayout(files, BoxLayout.X_AXIS)
    files.add(JScrollPane(before))
    files.add(JScrollPane(after))

    val diff = JPanel()
    diff.layout = BoxLayout(diff, BoxLayout.Y_AXIS)
    diff.add(files)
    diff.add(JScrollPane(result))
    panel.add(diff, BorderLayout.CENTER)

    before.font = fixedFont
    after.font = fixedFont
    result.font = fixedFont
    result.isEditable = false
    result.alignmentX = JComponent.CENTER_ALIGNMENT

    // These starting texts are set before any listener is attached, so they trigger neither a
    // render nor a write to the playground editor.
    before.text = "Hello"
    after.text = "Goodbye"

    // Renders once for the initial texts, then re-renders on every edit to either pane.
    val diffListener = DiffDocumentListener(before, after, result)
    diffListener.render()
    before.document.addDocumentListener(diffListener)
    after.document.addDocumentListener(diffListener)

    // Added after the initial text is set, because controlPlaygroundEditor is not assigned until
    // after this method returns.
    before.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        WriteCommandAction.runWriteCommandAction(project) {
          // Skips the write when the text already matches, so Reset and event selection do not
          // cause redundant document changes.
          if (controlPlaygroundEditor.document.text != before.text) {
            controlPlaygroundEditor.document.setText(before.text)
          }
        }
      }
    })

    return panel
  }

  /**
   * Renders line actions as rows. Each row shows the old line, a blue one-space gutter, then the
   * new line, with both sides padded to the widest line.
   */
  private class DiffDocumentListener(val before: JTextPane, val after: JTextPane, val result: JTextPane): DocumentAdapter() {
    /**
     * The styles are added here, before the property initialisers below run in declaration order,
     * so getStyle finds them.
     */
    init {
      result.addStyle("Regular", null)

      val red = result.addStyle("Red", null)
      // An alpha of 0.2 gives a translucent tint, so the text stays readable.
      StyleConstants.setBackground(red, Color(1.0f, 0.0f, 0.0f, 0.2f))

      val green = result.addStyle("Green", null)
      StyleConstants.setBackground(green, Color(0.0f, 1.0f, 0.0f, 0.2f))

      val blue = result.addStyle("Blue", null)
      StyleConstants.setBackground(blue, Color(0.0f, 0.0f, 1.0f, 0.2f))
    }
    val regular = result.getStyle("Regular")
    val red = result.getStyle("Red")
    val green = result.getStyle("Green")
    val blue = result.getStyle("Blue")

    fun render() {
      val actions = Differ.calculateLineActions(before.text, after.text)
      // Width of the longest line on either side. For example, Edit "ab" to "abcd" counts 4. With
      // no actions it is 0.
      val maxWidth = actions.maxOfOrNull {
        when (it) {
          is LineAction.Edit -> max(it.before.length, it.after.length)
          is LineAction.Delete -> it.before.length
          is LineAction.Add -> it.after.length
        }
      } ?: 0

      val doc = result.styledDocument
      // Clears the pane before each render, so the rows are rebuilt from scratch.
      result.text = ""

      for (act in actions) {
        when (act) {
          is LineAction.Delete -> {
            // A deleted line is red on the left, and the right side is blanks of full width.
            doc.insertString(doc.length, act.before.trimNewLine().padEnd(maxWidth), red)
            doc.insertString(doc.length, " ", blue)
            doc.insertString(doc.length, " ".repeat(maxWidth)+"\n", blue)
          }

          is LineAction.Add -> {
            // An added line has a blank left side and is green on the right.
            doc.insertString(doc.length, " ".repeat(maxWidth), blue)
            doc.insertString(doc.length, " ", blue)
            doc.insertString(doc.length, act.after.trimNewLine().padEnd(maxWidth)+"\n", green)
          }

          is LineAction.Edit -> {
            // Deltas carry offsets into the old line. The text between deltas is copied as
            // regular, and each removed span is red.
            val lineBefore = act.before.trimNewLine()
            var offset = 0

            for(delta in act.deltas) {
              val charDelta = delta.before.trimNewLine()
              doc.insertString(doc.length, lineBefore.substring(offset, delta.offset), regular)
              doc.insertString(doc.length, charDelta, red)
              offset = delta.offset + charDelta.length
            }

            // Padding by maxWidth - offset brings the left side to maxWidth. For example, "hello"
            // with a delta at offset 1 removing "e", with maxWidth 8, gives "h", then red "e",
            // then "llo   ".
            doc.insertString(doc.length, lineBefore.substring(offset).padEnd(maxWidth - offset), regular)
            doc.insertString(doc.length, " ", blue)

            // lineLength counts the characters written on the right, since the replacement text
            // can differ in length from what it replaces. For example, with the same delta and an
            // after text of "aa", lineLength is 0 + 1 + 2 = 3, so the tail "llo" is padded to 5
            // for a total of 8.
            var lineLength = 0
            offset = 0
            for(delta in act.deltas) {
              val charDelta = delta.before.trimNewLine()
              val charDeltaAfter = delta.after.trimNewLine()
              doc.insertString(doc.length, lineBefore.substring(offset, delta.offset), regular)
              doc.insertString(doc.length, charDeltaAfter, green)
              lineLength += delta.offset - offset + charDeltaAfter.length
              offset = delta.offset + charDelta.length
            }

            doc.insertString(doc.length, lineBefore.substring(offset).padEnd(maxWidth - lineLength)+"\n", regular)
          }
        }
      }

      val centerAlignment = SimpleAttributeSet()
      StyleConstants.setAlignment(centerAlignment, StyleConstants.ALIGN_CENTER)
      // Centres every paragraph, so both sides line up around the gutter.
      doc.setParagraphAttributes(0, doc.length, centerAlignment, false)
    }

    override fun textChanged(e: DocumentEvent) = render()
  }

  private fun JBTextField.getNumberFrom() : Long {
    val res = this.text.toLongOrNull() ?: 0
    this.text = res.toString()
    return res
  }

  /**
   * As a data class, it compares by project and file, so contains and the index searches match by
   * value. toString shows the editor tab title in the combo box.
   */
  private data class FileTarget(val project: Project, val file: VirtualFile) {
    override fun toString(): String = EditorTabPresentationUtil.getEditorTabTitle(project, file)
  }

  private fun parsePathFromDiff(diffText: String): String? {
    // Takes the first token after a line starting with "---". For example, "--- /tmp/a.kt\n+++
    // ..." gives "/tmp/a.kt". A path with spaces is cut at the first space, and text with no
    // header gives null.
    return Regex("^---\\s+(\\S+)", RegexOption.MULTILINE).find(diffText)?.groups?.get(1)?.value
  }

  private fun getSelectedPath(): String? {
    return when (val selected = fileComboBox.selectedItem) {
      is FileTarget -> selected.file.path
      is String -> selected
      else -> null
    }
  }

  private fun updateFileComboBox() {
    // Rebuilds the list of targets from the currently open files.
    val openFiles = FileEditorManager.getInstance(project).openFiles.map { FileTarget(project, it) }

    // Check if currently selected item is a custom string before clearing the model.
    // It is necessary to know if there was any custom path manually entered by the user.
    // If it's not then we sync the combo box with the selected file.
    val currentSelection = fileComboBox.selectedItem
    // A typed String, or a FileTarget whose file has since closed, counts as custom. It is put
    // back into the editor field after the list is rebuilt.
    val isCustomText = when (currentSelection) {
      is FileTarget -> !openFiles.contains(currentSelection)
      is String -> true
      else -> false
    }

    fileComboBoxModel.removeAllElements()
    fileComboBoxModel.addAll(openFiles)

    if (isCustomText) {
      // Restore the manually typed custom path
      fileComboBox.editor.item = currentSelection
    } else {
      // Find the currently selected file
      val activeFile = FileEditorManager.getInstance(project).selectedFiles.firstOrNull() ?: return
      val index = fileComboBoxModel.asSequence().indexOfFirst { it is FileTarget && it.file == activeFile }
      if (index >= 0) {
        fileComboBox.selectedIndex = index
      }
    }
  }

  private fun updateHistoryDropdown() {
    val history = diffHistoryManager.getHistory()
    diffHistoryModel.removeAllElements()
    diffHistoryModel.addAll(history)
    // The selection is cleared, so reloading does not overwrite the diff text area.
    diffHistoryComboBox.selectedItem = null
  }

  private fun applyPrediction(prediction: Prediction) {
    WriteCommandAction.runWriteCommandAction(project) {
      // If the prediction's file or document cannot be found, nothing happens. Running inside a
      // write command makes the replacement undoable.
      val vf = LocalFileSystem.getInstance().findFileByNioFile(prediction.path) ?: return@runWriteCommandAction
      val doc = FileDocumentManager.getInstance().getDocument(vf) ?: return@runWriteCommandAction

      // Apply diff to the document directly
      doc.setText(prediction.diff.apply(doc.text))
    }
  }

  private fun acceptActiveControl() {
    // Does nothing unless the selected editor is a text editor whose current session is a
    // next-edit prediction session with an active control.
    val editor = FileEditorManager.getInstance(project).selectedEditor as? TextEditor ?: return
    val session = SuggestionControlSessionManager.getInstance(project, editor.editor).currentSession
                  as? NextEditPredictionControlSession ?: return
    val activeControl = session.activeControl
    activeControl?.accept()
  }

  /**
   * Checks the inputs before injecting: the file, its document, a parsable diff, and a trial apply
   * to the current text. The trial result is discarded and only shows whether applying throws.
   * Each failure logs a warning and stops there.
   */
  private fun injectPrediction(path: String, text: String) {
    val vf = LocalFileSystem.getInstance().findFileByPath(path)
    if (vf == null) {
      Logger.getInstance(NextEditPredictionDebugDialog::class.java).warn("Could not find file for path: $path")
      return
    }

    val doc = FileDocumentManager.getInstance().getDocument(vf)
    if (doc == null) {
      Logger.getInstance(NextEditPredictionDebugDialog::class.java).warn("Could not get document for file: $path")
      return
    }

    val diff = try {
      Diff.parseDiff(text)
    }
    catch (ex: Exception) {
      Logger.getInstance(NextEditPredictionDebugDialog::class.java).warn("Failed to parse injected diff", ex)
      return
    }

    try {
      diff.apply(doc.text)
    } catch (ex: Exception) {
      Logger.getInstance(NextEditPredictionDebugDialog::class.java).warn("Failed to apply injected diff", ex)
      return
    }

    val service = PredictionService.getInstance(project)
    // Injection runs in the prediction service's scope with the parsed diff and the target
    // document.
    service.cs.launch {
      InjectPredictionCoroutine(service, path, doc, diff)
    }
  }
}
