// Stand-in for the host's project-system tokens and dependency kinds: a token picks the handler that applies to a project's build system.
package com.android.tools.idea.projectsystem

/** Marks an implementation as the one for a kind of project system. */
interface Token {
  fun isApplicable(projectSystem: AndroidProjectSystem): Boolean
}

interface GradleToken : Token {
  override fun isApplicable(projectSystem: AndroidProjectSystem) = projectSystem is com.android.tools.idea.projectsystem.gradle.GradleProjectSystem
}

/** The configuration a dependency is declared in, as the build file writes it. */
enum class DependencyType(val configuration: String) {
  IMPLEMENTATION("implementation"), DEBUG_IMPLEMENTATION("debugImplementation"), ANNOTATION_PROCESSOR("annotationProcessor")
}

class DependencyManagementException(message: String) : Exception(message)
