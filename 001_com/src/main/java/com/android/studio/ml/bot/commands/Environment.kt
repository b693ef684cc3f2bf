package com.android.studio.ml.bot.commands

import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext

/** Where a command runs: the [project], the queries sent before, newest last, and the UI [dispatcher]. */
data class Environment(val project: Project, val queryHistory: List<String>, val dispatcher: CoroutineContext)
