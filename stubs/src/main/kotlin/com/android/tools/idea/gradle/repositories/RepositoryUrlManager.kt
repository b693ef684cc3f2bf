// Stand-in for the host's Maven repository look-up: the versions of an artifact are the version folders of a local repository in Maven's layout,
// the folder `sml.mavenRepository` names, else the user's `~/.m2/repository`.
package com.android.tools.idea.gradle.repositories

import com.android.ide.common.gradle.Dependency
import com.android.ide.common.gradle.Version
import com.intellij.openapi.project.Project
import java.io.File

class RepositoryUrlManager private constructor() {
  val root get() = File(System.getProperty("sml.mavenRepository") ?: "${System.getProperty("user.home")}/.m2/repository")

  /** The versions of [group]:[name] the repository holds, oldest first. */
  fun getVersions(group: String, name: String): List<Version> =
    File(root, "${group.replace('.', '/')}/$name").listFiles { f -> f.isDirectory }.orEmpty().map { Version.parse(it.name) }.sorted()

  /** The newest version the repository holds of the dependency, if it has one. */
  fun resolveDependencyRichVersion(dependency: Dependency, project: Project?, filter: ((Version) -> Boolean)?): String? =
    dependency.group?.let { getVersions(it, dependency.name) }.orEmpty().filter { filter?.invoke(it) != false }.lastOrNull()?.toString()

  companion object {
    @JvmStatic fun get() = RepositoryUrlManager()
  }
}
