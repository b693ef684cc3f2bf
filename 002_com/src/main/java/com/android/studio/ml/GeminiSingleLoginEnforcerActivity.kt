/*
 * Fetches the application enforcer service when a project opens, so its initializer starts the
 * watch; a null result throws, naming the class, its class loader and client.
 */
package com.android.studio.ml

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class GeminiSingleLoginEnforcerActivity :
  ProjectActivity {
  override suspend fun execute(project: Project) {
    val componentClass = GeminiSingleLoginEnforcer::class.java
    ApplicationManager.getApplication().getService(componentClass)
      ?: throw RuntimeException("Cannot find service ${componentClass.name} (classloader=${componentClass.classLoader}, client=${ClientId.currentOrNull})")
  }
}
