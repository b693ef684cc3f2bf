package com.google.aiplugin.agents.localhistory

import com.intellij.history.ActivityId

/** The local history activity the agent's file edits are recorded under. */
val DEFAULT_GEMINI_ACTIVITY_ID = ActivityId("assistant", "agent")
