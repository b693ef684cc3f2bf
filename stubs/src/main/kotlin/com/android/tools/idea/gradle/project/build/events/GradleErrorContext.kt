// Stand-in for the host's description of a failed Gradle build's error: the task that failed, its message, and the files it names.
package com.android.tools.idea.gradle.project.build.events

import com.intellij.openapi.vfs.VirtualFile

data class GradleErrorContext(val gradleTask: String?, val errorMessage: String?, val sourceFiles: List<VirtualFile> = emptyList())
