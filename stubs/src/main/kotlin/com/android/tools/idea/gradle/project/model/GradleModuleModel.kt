// Stand-in for the host's Gradle module model: no module here is imported from Gradle, so none has a model.
package com.android.tools.idea.gradle.project.model

import com.intellij.openapi.module.Module
import java.io.File

class GradleModuleModel(val buildFilePath: File?)

val Module.gradleModuleModel: GradleModuleModel?
  get() = null
