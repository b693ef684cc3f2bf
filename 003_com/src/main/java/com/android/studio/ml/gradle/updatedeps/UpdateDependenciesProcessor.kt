package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.agents.tools.getDiff
import com.android.tools.idea.gradle.repositories.RepositoryUrlManager
import com.android.tools.idea.studiobot.FileChange
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Finds the libraries that the project's build files and version catalog declare at a version older than the newest one the
 * Maven repository holds, and, once the user has chosen, writes the new versions there.
 */
class UpdateDependenciesProcessor(private val project: Project) {
  /** [file] declares [artifact] (`group:name`) at [version], or with no version when it is null. */
  private data class Declaration(val file: VirtualFile, val artifact: String, val version: String?)

  /** A file the upgrade changed, with its text [before] and [after]. */
  data class AgentChange(val file: VirtualFile, val before: String, val after: String)

  private val catalogPath get() = project.basePath?.let { File(it, "gradle/libs.versions.toml") }

  private val catalog get() = catalogPath?.let { LocalFileSystem.getInstance().refreshAndFindFileByPath(it.path) }

  private val buildFiles: List<VirtualFile>
    get() = ModuleManager.getInstance(project).modules.mapNotNull { m ->
      listOf("build.gradle.kts", "build.gradle").firstNotNullOfOrNull { m.guessModuleDir()?.findChild(it) }
    }.distinct()

  /** The file's text, from its document where it has one (a catalog, of no known file type, has none). */
  private fun VirtualFile.text() = FileDocumentManager.getInstance().getDocument(this)?.text ?: String(contentsToByteArray())

  private fun declarations(): List<Declaration> {
    val inBuildFiles = buildFiles.flatMap { file ->
      NOTATION.findAll(file.text()).map { Declaration(file, "${it.groupValues[2]}:${it.groupValues[3]}", it.groupValues[4].ifEmpty { null }) }
    }
    val toml = catalog ?: return inBuildFiles
    val text = toml.text()
    val versions = text.substringAfter("[versions]", "").substringBefore("\n[").lines()
      .mapNotNull { Regex("""^\s*([\w.-]+)\s*=\s*"([^"]+)"""").find(it)?.destructured }.associate { (k, v) -> k to v }
    val inCatalog = text.substringAfter("[libraries]", "").substringBefore("\n[").lines().mapNotNull { line ->
      fun field(f: String) = Regex("""\b$f\s*=\s*"([^"]*)"""").find(line)?.groupValues?.get(1)
      val artifact = field("module") ?: field("group")?.let { g -> field("name")?.let { "$g:$it" } }
        ?: return@mapNotNull NOTATION.find(line)?.let { Declaration(toml, "${it.groupValues[2]}:${it.groupValues[3]}", it.groupValues[4].ifEmpty { null }) }
      Declaration(toml, artifact, field("version") ?: field("version\\.ref")?.let { versions[it] })
    }
    return inBuildFiles + inCatalog
  }

  /** The upgrades the repository offers for the declared libraries, grouped by Maven group and versions. */
  fun prepare(): UpdateDependenciesContinuation {
    val declared = declarations()
    val upgrades = declared.mapNotNull { d ->
      val from = d.version ?: return@mapNotNull null
      val newest = RepositoryUrlManager.get().getVersions(d.artifact.substringBefore(':'), d.artifact.substringAfter(':')).lastOrNull()
      newest?.takeIf { it > Version.parse(from) }?.let { UpgradedLibrary(d.artifact, from, it.toString()) }
    }.distinct()
    val groups = upgrades.groupBy { Triple(it.groupId(), it.fromVersion, it.toVersion) }.values.map { UpgradedLibraryGroup(it.sortedBy { l -> !l.isBom }) }
    val indirect = declared.filter { it.version == null }.mapNotNull { d ->
      upgrades.filter { it.isBom }.firstNotNullOfOrNull { bom ->
        val from = managedVersion(bom, bom.fromVersion, d.artifact) ?: return@firstNotNullOfOrNull null
        managedVersion(bom, bom.toVersion, d.artifact)?.takeIf { it != from }?.let { UpgradedLibrary(d.artifact, from, it) }
      }
    }.associateBy { it.artifact }
    return UpdateDependenciesContinuation(UpgradedLibraryManager(groups, indirect))
  }

  /** The version of [artifact] that [bom]'s POM at [version], in the repository, manages. */
  private fun managedVersion(bom: UpgradedLibrary, version: String, artifact: String): String? {
    val pom = File(RepositoryUrlManager.get().root, "${bom.groupId().replace('.', '/')}/${bom.artifactId()}/$version/${bom.artifactId()}-$version.pom")
    val (group, name) = artifact.split(':')
    return Regex("""<groupId>${Regex.escape(group)}</groupId>\s*<artifactId>${Regex.escape(name)}</artifactId>\s*<version>([^<]+)</version>""")
      .find(pom.takeIf { it.isFile }?.readText() ?: return null)?.groupValues?.get(1)
  }

  inner class UpdateDependenciesContinuation(val libraryManager: UpgradedLibraryManager) {
    val agentChanges = mutableListOf<AgentChange>()

    /** Whether the project still declares each chosen library at the version it was offered from. */
    fun stillValid(): Boolean {
      val declared = declarations()
      return libraryManager.getIncludedLibraries().all { l -> declared.any { it.artifact == l.artifact && it.version == l.fromVersion } }
    }

    /** Writes the chosen versions into the catalog and the build files, moving the libraries into the catalog where asked; false when nothing changed. */
    fun finish(): Boolean {
      val libraries = libraryManager.getIncludedLibraries()
      if (libraryManager.migrateToCatalog && catalog == null) catalogPath?.apply { parentFile.mkdirs(); writeText("[libraries]\n") }
      val toml = catalog
      val aliases = mutableListOf<String>()
      for (file in buildFiles) edit(file) { text ->
        libraries.fold(text) { t, l ->
          literal(l).replace(t) { m ->
            if (!libraryManager.migrateToCatalog || toml == null) "${m.groupValues[1]}${l.artifact}:${l.toVersion}${m.groupValues[1]}"
            else l.artifact.replace(Regex("[.:_]"), "-").also { a -> if (a !in aliases) aliases += a }.let { "libs." + it.replace('-', '.') }
          }
        }
      }
      toml?.let { edit(it) { text -> catalogText(text, libraries, aliases) } }
      return agentChanges.isNotEmpty()
    }

    private fun catalogText(text: String, libraries: List<UpgradedLibrary>, aliases: List<String>): String {
      var result = libraries.fold(text) { t, l ->
        val lines = literal(l).replace(t) { "${it.groupValues[1]}${l.artifact}:${l.toVersion}${it.groupValues[1]}" }.lines().toMutableList()
        val (group, name) = l.artifact.split(':')
        for ((i, line) in lines.withIndex()) {
          if ("\"${l.artifact}\"" !in line && !(Regex("""\bgroup\s*=\s*"${Regex.escape(group)}"""").containsMatchIn(line) && "\"$name\"" in line)) continue
          lines[i] = line.replace(Regex("""\bversion\s*=\s*"${Regex.escape(l.fromVersion)}""""), "version = \"${l.toVersion}\"")
          Regex("""\bversion\.ref\s*=\s*"([^"]+)"""").find(line)?.groupValues?.get(1)?.let { ref ->
            val at = lines.indexOfFirst { Regex("""^\s*${Regex.escape(ref)}\s*=\s*"${Regex.escape(l.fromVersion)}"""").containsMatchIn(it) }
            if (at >= 0) lines[at] = "$ref = \"${l.toVersion}\""
          }
        }
        lines.joinToString("\n")
      }
      for (alias in aliases) {
        val l = libraries.first { it.artifact.replace(Regex("[.:_]"), "-") == alias }
        val entry = "$alias = { module = \"${l.artifact}\", version = \"${l.toVersion}\" }\n"
        result = if ("[libraries]" in result) result.replaceFirst("[libraries]\n", "[libraries]\n$entry") else "$result\n[libraries]\n$entry"
      }
      return result
    }

    private fun edit(file: VirtualFile, change: (String) -> String) {
      val document = FileDocumentManager.getInstance().getDocument(file)
      val before = file.text()
      val after = change(before).takeIf { it != before } ?: return
      WriteCommandAction.runWriteCommandAction(project) {
        if (document == null) file.setBinaryContent(after.toByteArray()) else { document.setText(after); FileDocumentManager.getInstance().saveDocument(document) }
      }
      agentChanges += AgentChange(file, before, after)
    }
  }

  /** Offers the upgrades in an agent run of the chat, which applies them once accepted and then builds the project; says so when there are none. */
  fun run() {
    val continuation = prepare()
    if (continuation.libraryManager.groups.isEmpty()) {
      Messages.showInfoMessage(project, "The project's libraries are at the newest versions the repository holds.", "Update Dependencies")
      return
    }
    BotToolWindowService.getInstance(project).runAgentOnPinnedSession(
      AutonomousUpgradeAgent(continuation, ToolsProvider.getTools(project)), "Update the project's dependencies", "Update dependencies",
    )
  }

  class Action : AnAction("Update Dependencies") {
    override fun actionPerformed(e: AnActionEvent) {
      e.project?.let { UpdateDependenciesProcessor(it).run() }
    }
  }

  private companion object {
    /** A quoted `group:name[:version]`. */
    val NOTATION = Regex("""(["'])([\w.-]+):([\w.-]+)(?::([\w.+-]+))?\1""")

    fun literal(l: UpgradedLibrary) = Regex("""(["'])${Regex.escape(l.artifact)}:${Regex.escape(l.fromVersion)}\1""")
  }
}

/** The file change the agent's run records for [change]. */
fun asFileChange(change: UpdateDependenciesProcessor.AgentChange): FileChange? =
  FileChange(change.file, getDiff(change.before, change.after), isAutoApproved = true).takeIf { change.before != change.after }
