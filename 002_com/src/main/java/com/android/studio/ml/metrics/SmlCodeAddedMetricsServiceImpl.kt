package com.android.studio.ml.metrics

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeAddedListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.util.EventDispatcher
import com.intellij.util.application
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * An (indirect) application-level service that bridges together event tracking that comes from
 * `AnActionListener` (can only track for all actions of each type at once, cannot track a specific
 * e.g. `CodeCompletionAction` instance) and `DocumentListener` (can track events for each specific
 * `Document` instance separately).
 *
 * It tracks all the "code is being added" actions, like typing, code completion, etc. It
 * works by splitting the task in two steps:
 * 1. `#1`: an action is intercepted and current [CodeAddingAction] is updated,
 * 2. `#2`: on a document change the event is reported to the listeners based on the current [CodeAddingAction].
 */
@VisibleForTesting
internal class SmlCodeAddedMetricsServiceImpl
/**
 * The dispatcher is injectable for tests; the platform constructor uses Dispatchers.Default.
 */
@TestOnly
constructor(private val coroutineScope: CoroutineScope, private val dispatcher: CoroutineDispatcher) : SmlCodeAddedMetricsService, Disposable.Default {
  @Suppress("unused") // Instantiated by the platform
  constructor(coroutineScope: CoroutineScope) : this(coroutineScope, Dispatchers.Default)

  // Listeners come from whichever model provider is active; listOfNotNull turns a provider without
  // a listener into a no-op.
  private val listeners: SmlCodeAddedListener =
    EventDispatcher.createMulticaster(SmlCodeAddedListener::class.java) { listOfNotNull(ModelProvider.activeModelProvider().codeAddedListener) }

  // Never null: Unknown whenever no code adding action is active.
  private val codeAddingAction = AtomicReference<CodeAddingAction>(CodeAddingAction.Unknown)

  init {
    // Reset the current action once a write action finishes.
    application
      .addApplicationListener(
        object : ApplicationListener {
          // Resets the action after every write action, so an action whose after-callback never
          // runs cannot be credited with later edits.
          override fun afterWriteActionFinished(action: Any) {
            clearCodeAddingAction()
          }
        },
        /* parentDisposable= */ this,
      )
    // #2: each change of a document that an editor shows is recorded under the current action.
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(
      object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) = recordCodeAdded(event)
      },
      /* parentDisposable= */ this,
    )
  }

  override fun setCodeAddingAction(action: CodeAddingAction) {
    codeAddingAction.set(action)
  }

  override fun clearCodeAddingAction() {
    codeAddingAction.set(CodeAddingAction.Unknown)
  }

  override fun recordCodeAdded(event: DocumentEvent) {
    // Deletions and other changes with an empty new fragment report nothing.
    if (event.newFragment.isEmpty()) {
      return
    }
    // "Snapshot" the events before handing them off to the coroutine (see race condition below).
    val events = codeAddingAction.get().getCodeAddedEvents(event.newFragment.toString())

    // There is a race condition between setting the code adding action and recording the event.
    // It's possible to observe that another action has been set with `setCodeAddingAction` before
    // an event is recorded.

    val document = event.document
    // Events were computed before launching, so an action set meanwhile cannot change what this
    // change reports.
    coroutineScope.launch(dispatcher) {
      // Eligibility is checked per change; events for ineligible documents are dropped.
      if (readAction { isDocumentEligibleForCompletion(document) }) {
        events.forEach { listeners.handleEvent(it) }
      }
    }
  }
}
