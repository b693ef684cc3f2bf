/*
 * Attaches a listener once per editor to the IDE's inline-completion handler. The listener turns
 * display, variant-switch, change, hide and insert events into calls on the completion metrics
 * service and shows or hides the shortcut hint inlay. ensureRegistered marks the editor with a
 * user-data flag and only then adds the listener. Each Listener keeps its own isAccepted state:
 * onInsert sets it, onHide reports it with the hide time and then clears it, and onShow clears it
 * for the next suggestion.
 */
package com.android.studio.ml.completion

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.completion.metrics.SmlInlineCompletionMetricsService
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.studio.ml.metrics.CodeEditingAction
import com.android.studio.ml.metrics.SmlCodeEditedMetricsService
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import kotlinx.datetime.Clock

@StabilityInferred(parameters = 1)
class SmlInlineCompletionEventListenerServiceImpl : SmlInlineCompletionEventListenerService {
  override fun ensureRegistered(editor: Editor) {
    // Fast path without taking the lock. An unset key reads as null, which is not equal to true,
    // so a new editor falls through.
    if (editor.getUserData(COMPLETION_EVENT_LISTENER_REGISTERED) == true) {
      return
    }

    val handler = InlineCompletion.getHandlerOrNull(editor)
    // The flag stays unset when there is no handler, so a later call can try again.
    if (handler == null) {
      Logger.getInstance(SmlInlineCompletionEventListenerServiceImpl::class.java)
        .error("Unable to get InlineCompletionHandler from editor")
      return
    }

    // Checked again under the lock so the listener is added only once per editor.
    synchronized(COMPLETION_EVENT_LISTENER_REGISTERED) {
      if (editor.getUserData(COMPLETION_EVENT_LISTENER_REGISTERED) == true) {
        return
      }
      editor.putUserData(COMPLETION_EVENT_LISTENER_REGISTERED, true)
    }

    // This runs outside the lock, but only the one thread that set the flag gets here, so the
    // editor gets exactly one listener.
    handler.addEventListener(Listener(editor))
  }

  companion object {
    /**
     * This key is also the lock object, so it is shared by every editor in the process.
     */
    private val COMPLETION_EVENT_LISTENER_REGISTERED =
      Key<Boolean>("com.android.studio.ml.completion.COMPLETION_EVENT_LISTENER_REGISTERED")
  }

  private class Listener(private val editor: Editor) : InlineCompletionEventAdapter {
    private val clock = Clock.System
    /**
     * True between an insert and the next hide, so the hide event can report whether the
     * suggestion was taken.
     */
    private var isAccepted = false

    override fun onShow(event: InlineCompletionEventType.Show) {
      isAccepted = false
      callRecordVariantDisplayedWithContext(event.variantIndex)
      SmlInlineCompletionInlayManager.show(editor)
    }

    override fun onVariantSwitched(event: InlineCompletionEventType.VariantSwitched) {
      callRecordVariantDisplayedWithContext(event.toVariantIndex)
    }

    override fun onChange(event: InlineCompletionEventType.Change) {
      callRecordVariantDisplayedWithContext(event.variantIndex)
    }

    /**
     * Records which variant index is on screen, together with the current completion context and
     * time. If the context is missing, it logs an error and records nothing.
     */
    private fun callRecordVariantDisplayedWithContext(variantIndex: Int) {
      val context = InlineCompletionContext.getOrNull(editor)
      if (context == null) {
        Logger.getInstance(Listener::class.java).error("Could not get InlineCompletionContext")
        return
      }
      SmlInlineCompletionMetricsService.getInstance(editor)
        .recordVariantDisplayed(variantIndex, context, clock.now())
    }

    override fun onHide(event: InlineCompletionEventType.Hide) {
      SmlInlineCompletionInlayManager.hide()
      SmlInlineCompletionMetricsService.getInstance(editor)
        .recordCompletionHidden(clock.now(), isAccepted)
      // Reset only after reporting, so the hide that follows an insert is counted as accepted.
      isAccepted = false
    }

    /**
     * Besides marking acceptance, tags the upcoming edit as an AI completion in both code-edit
     * trackers.
     */
    override fun onInsert(event: InlineCompletionEventType.Insert) {
      isAccepted = true
      SmlCodeEditedMetricsService.getInstance()
        .setCodeEditingAction(CodeEditingAction.AiCodeCompletion)
      AiCodeEditingActionListener.setCodeEditingAction(
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_COMPLETION
      )
    }
  }
}
