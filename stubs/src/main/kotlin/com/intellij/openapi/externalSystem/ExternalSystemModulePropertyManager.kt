// Stand-in for the host's external-system module properties, as a synced Gradle build sets them: in a Gradle build, the module of a Gradle
// project (see ModuleManager) whose folder holds `src/main` stands for its main source set, linked as `<project path>:main`; no other module is linked.
package com.intellij.openapi.externalSystem

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ProjectModule
import java.io.File
import org.gradle.tooling.isGradleBuild

class ExternalSystemModulePropertyManager private constructor(private val module: Module) {
  private val gradlePath: String?
    get() {
      val base = module.project.basePath?.let(::File)?.takeIf(::isGradleBuild) ?: return null
      val dir = (module as? ProjectModule)?.dir?.let(::File)?.takeIf { File(it, "src/main").isDirectory } ?: return null
      return ":" + dir.relativeTo(base).invariantSeparatorsPath.replace('/', ':')
    }

  fun getLinkedProjectId(): String? = gradlePath?.let { if (it == ":") ":main" else "$it:main" }

  fun getExternalModuleType(): String? = gradlePath?.let { "sourceSet" }

  companion object {
    @JvmStatic fun getInstance(module: Module) = ExternalSystemModulePropertyManager(module)
  }
}
