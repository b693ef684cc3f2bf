/*
 * Records the edited lines of each open document in a per-file history and turns edits into model
 * requests. EditorListener calls track when a file opens, and track attaches a document listener
 * that feeds Predictor.beforeChange and then Predictor.changed. Each change cancels the pending
 * job and starts a new one that waits autoPredictDelay, unless a forced predict replaces it first.
 * predict sends the rendered history and the current text to the active model and takes the last
 * code block of the answer as the whole new file. It then diffs that against the text and passes
 * it to offer, which builds the controls on the EDT.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.suggestion.session.SuggestionControlSessionManager
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.tools.aiplugin.editor.prediction.Config
import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.prediction.Differ
import com.google.tools.aiplugin.editor.prediction.FailType
import com.google.tools.aiplugin.editor.prediction.Prediction
import com.google.tools.aiplugin.editor.prediction.PredictionEvent
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.session.NextEditPredictionControlSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.addDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch

/**
 * Next-edit prediction for a project: follows the edits of the documents open in its editors, and,
 * [Config.autoPredictDelay] after the last one, asks the active model for the edit that comes next;
 * the prediction is shown in the editor as suggestion controls. Each step is told on [events].
 */
@Service(Service.Level.PROJECT)
class PredictionService(private val project: Project, val cs: CoroutineScope) : Disposable {
  /**
   * One Predictor serves every tracked document, so the history it renders spans all of them.
   */
  val predictor = Predictor()
  /**
   * A collector that subscribes late still receives up to the last 100 events.
   */
  private val mutableEvents = MutableSharedFlow<PredictionEvent>(replay = 100)
  val events: SharedFlow<PredictionEvent> = mutableEvents
  /** Each followed document, with what stops following it. */
  private val tracked = mutableMapOf<Document, Disposable>()
  /**
   * Numbers each attempt from 1, so the events of one request can be matched to each other.
   */
  private val stamps = AtomicLong()
  /**
   * The one waiting or running prediction job; starting another cancels it first.
   */
  private var pending: Job? = null

  /** The [config] in use and the edit history sent with each request. */
  class Predictor(@Volatile var config: Config = Config()) {
    /**
     * One edit as whole lines: line is the zero-based first line, before is those lines' old text
     * and after is their new text; after can change because a following edit of the same lines
     * extends it.
     */
    private class Change(val line: Int, val before: String, var after: String)

    /**
     * Insertion order is the eviction order; changed moves the edited path to the end, so the
     * least recently edited document goes first.
     */
    private val history = LinkedHashMap<Path, ArrayDeque<Change>>()
    /**
     * Written by beforeChange and read by the next changed call, so the two must run in that order
     * for each event.
     */
    private var before: Pair<Int, String>? = null

    /**
     * Returns the first line's number and the text from that line's start to the end of end's
     * line, without its final line break; e.g. in "ab\ncdef\ngh", start 5 and end 6 give (1,
     * "cdef").
     */
    private fun lines(document: Document, start: Int, end: Int): Pair<Int, String> {
      val first = document.getLineNumber(start)
      return first to document.immutableCharSequence.substring(document.getLineStartOffset(first), document.getLineEndOffset(document.getLineNumber(end)))
    }

    fun beforeChange(event: DocumentEvent) {
      // Measured with the old length, before the document changes.
      before = lines(event.document, event.offset, event.offset + event.oldLength)
    }

    /** Keeps the lines the change turned into others; a change of the lines the last one left extends it. */
    @Synchronized fun changed(path: Path, event: DocumentEvent) {
      // If no lines were captured before the change, nothing is recorded.
      val (line, old) = before ?: return
      // Only the text is taken, because the edit starts at the same offset and so begins on the
      // captured first line.
      val new = lines(event.document, event.offset, event.offset + event.newLength).second
      // Removing and putting back the entry moves this path to the end of the map's order.
      val changes = history.remove(path) ?: ArrayDeque()
      history[path] = changes
      val last = changes.lastOrNull()
      if (last != null && last.line == line && last.after == old) last.after = new else changes.addLast(Change(line, old, new))
      // Drops any change whose lines ended as they began, such as a letter typed and then deleted.
      changes.removeAll { it.before == it.after }
      // Keeps only the newest changes of this document.
      while (changes.size > config.maxChangesPerDocument) changes.removeFirst()
      // The current document is last, so only less recently edited ones are evicted.
      while (history.size > config.maxNumberOfDocuments) history.remove(history.keys.first())
    }

    /** The kept changes as a unified diff per document, oldest document first. */
    @Synchronized fun renderHistory(): String = history.filterValues { it.isNotEmpty() }.entries.joinToString("") { (path, changes) ->
      "--- $path\n+++ $path\n" + changes.joinToString("") { c ->
        "@@ -${c.line + 1} +${c.line + 1} @@\n" + c.before.lines().joinToString("") { "-$it\n" } + c.after.lines().joinToString("") { "+$it\n" }
      }
    }
  }

  /** Follows the edits of the files opened in the project's editors, until a file is open in none. */
  class EditorListener(private val project: Project) : FileEditorManagerListener {
    /**
     * Files for which no document is returned are not tracked.
     */
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
      FileDocumentManager.getInstance().getDocument(file)?.let { getInstance(project).track(it, file) }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
      // A file can be open in several editors; tracking stops only when it is open in none.
      if (source.isFileOpen(file)) return
      // Disposing the tracking disposable removes the listener and, through the callback that
      // track registers, the map entry.
      FileDocumentManager.getInstance().getDocument(file)?.let { getInstance(project).tracked[it] }?.let(Disposer::dispose)
    }
  }

  fun updateConfig(config: Config) {
    // The field is volatile, so coroutines that later read the delay and limits see the new
    // config.
    predictor.config = config
  }

  /** Feeds the edits of [document] to the history, each one starting the wait for a prediction. */
  fun track(document: Document, file: VirtualFile) {
    // A document opened again keeps its one listener.
    if (document in tracked) return
    val path = Path.of(file.path)
    // The disposable is a child of the service, so tracking also ends when the service is
    // disposed.
    val trackingDisposable = Disposer.newDisposable("PredictionService.track").also { Disposer.register(this, it) }
    tracked[document] = trackingDisposable
    val listener = object : DocumentListener {
      override fun beforeDocumentChange(event: DocumentEvent) = predictor.beforeChange(event)

      override fun documentChanged(event: DocumentEvent) {
        // The history is updated on every edit, whether or not a prediction follows.
        predictor.changed(path, event)
        // An edit in any tracked document cancels the wait, so a prediction starts only
        // autoPredictDelay after the last edit.
        pending?.cancel()
        pending = cs.launch {
          delay(predictor.config.autoPredictDelay)
          predict(document, path, PredictionEvent.Initiated())
        }
      }
    }
    document.addDocumentListener(listener, trackingDisposable)
    // Dropping the entry lets a later open track the document again.
    Disposer.register(trackingDisposable) { tracked.remove(document) }
  }

  /** Asks for a prediction of the selected editor's document now. */
  fun predict() {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    // A forced request replaces any automatic one that is still waiting.
    pending?.cancel()
    pending = cs.launch { predict(editor.document, Path.of(editor.virtualFile.path), PredictionEvent.Forced()) }
  }

  private suspend fun predict(document: Document, path: Path, start: PredictionEvent) {
    mutableEvents.emit(start)
    val stamp = stamps.incrementAndGet()
    // With no active model the attempt fails with NO_MODEL; returning emit's result ends predict.
    val modelProvider = ActiveModelProvider.getInstance().currentOrNull()
      ?: return mutableEvents.emit(PredictionEvent.Fail(stamp, FailType.NO_MODEL, "No model provider is active"))
    // The text and the stamp are read in one read action, so the stamp belongs to the text that is
    // sent.
    val (text, modified) = ApplicationManager.getApplication().runReadAction<Pair<String, Long>> { document.text to document.modificationStamp }
    val request = "Recent edits:\n${predictor.renderHistory()}\nCurrent file $path:\n```\n$text\n```\n" +
                  "Predict the next edit from the recent edits. Answer with the whole current file after that edit, in one code block."
    mutableEvents.emit(PredictionEvent.LlmRequest(stamp, request))
    val answer = try {
      // The streamed parts are collected in full and their texts joined.
      modelProvider.model.generateContent(buildPrompt(project) { userMessage { text(request, emptyList()) } }).toList().joinToString("") { it.text }
    } catch (e: Exception) {
      // A cancellation from a newer edit or request is rethrown, so it ends the job rather than
      // being reported as a model error.
      if (e is kotlinx.coroutines.CancellationException) throw e
      return mutableEvents.emit(PredictionEvent.Fail(stamp, FailType.MODEL_ERROR, e.message ?: e.toString()))
    }
    mutableEvents.emit(PredictionEvent.LlmResponse(stamp, answer))
    // Takes the body of the last fence, skipping the tag line; e.g. "```kotlin\nval a = 1\n```"
    // gives "val a = 1".
    val predicted = Regex("```[^\n]*\n(.*?)\n?```", RegexOption.DOT_MATCHES_ALL).findAll(answer).lastOrNull()?.groupValues?.get(1)
      ?.let { if (text.endsWith("\n") && !it.endsWith("\n")) it + "\n" else it }
    if (predicted == null || predicted == text) {
      return mutableEvents.emit(PredictionEvent.Fail(stamp, FailType.NO_PREDICTION, if (predicted == null) "The answer holds no code" else "The answer changes nothing"))
    }
    val diff = Diff.between(text, predicted)
    val prediction = Prediction(path, diff, "Follows the recent edits", Differ.diffToEditScript(diff))
    // If the document changed while the model answered, the prediction is reported as outdated; it
    // is dropped only when ignoreOutdated is set, and otherwise it is still offered.
    if (document.modificationStamp != modified) {
      mutableEvents.emit(PredictionEvent.Outdated(prediction))
      if (predictor.config.ignoreOutdated) return
    }
    offer(document, prediction)
  }

  /** Tells [prediction] and shows it in the selected editor, where that shows [document]. */
  suspend fun offer(document: Document, prediction: Prediction) {
    // Success is emitted before the editor check, so it is reported even when nothing is shown.
    mutableEvents.emit(PredictionEvent.Success(prediction))
    withContext(Dispatchers.EDT) {
      // The prediction is shown only when the selected editor holds the same document.
      val editor = FileEditorManager.getInstance(project).selectedTextEditor?.takeIf { it.document == document } ?: return@withContext
      val controls = ControlCreator.getInstance(project).createControlsFromEditScript(prediction.es, editor)
      SuggestionControlSessionManager.getInstance(project, editor).startSession(NextEditPredictionControlSession(project, editor, controls))
    }
  }

  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): PredictionService = project.service()
  }
}
