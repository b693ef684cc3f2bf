package com.android.studio.ml.util

import com.android.studio.ml.vcs.ProjectCoroutineScope
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The scope of this project's coroutines, cancelled when the project closes. */
fun Project.getSafeCoroutineScope(): CoroutineScope = service<ProjectCoroutineScope>().scope
