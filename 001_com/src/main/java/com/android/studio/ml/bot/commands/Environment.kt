package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext

/** Where a command runs: the [project], the queries sent before, newest last, the UI [dispatcher] and the [responseMode] whose history the chat shows. */
data class Environment(val project: Project, val queryHistory: List<String>, val dispatcher: CoroutineContext, val responseMode: ResponseMode = ResponseMode.Chat)
