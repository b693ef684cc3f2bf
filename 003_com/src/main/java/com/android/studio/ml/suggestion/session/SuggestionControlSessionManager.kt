package com.android.studio.ml.suggestion.session

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.annotations.RequiresEdt

/** Suggestion controls shown together in one editor, until accepted, rejected or replaced. */
interface SuggestionControlSession : Disposable {
  /** Shows the session's controls. */
  fun start()
}

/** The one [SuggestionControlSession] of an editor: starting another ends the current one. */
class SuggestionControlSessionManager private constructor() {
  var currentSession: SuggestionControlSession? = null
    private set

  @RequiresEdt
  fun startSession(session: SuggestionControlSession) {
    endSession()
    currentSession = session
    Disposer.register(session) { if (currentSession === session) currentSession = null }
    session.start()
  }

  @RequiresEdt
  fun endSession() {
    currentSession?.let { Disposer.dispose(it) }
    currentSession = null
  }

  companion object {
    private val KEY = Key.create<SuggestionControlSessionManager>("suggestion.control.session.manager")

    fun getInstance(project: Project, editor: Editor): SuggestionControlSessionManager =
      editor.getUserData(KEY) ?: SuggestionControlSessionManager().also { editor.putUserData(KEY, it) }
  }
}
