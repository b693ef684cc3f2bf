package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.gson.Gson
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/** What to keep in a memory. */
data class MemoryEntry(val entry: String)

/**
 * A memory the agents share, named [memoryName]: entries added through its tools, read back through them and at the start
 * of each run ([peekAsPrompt]). With [memoryFilePath] it starts from that file (a JSON list of strings; a relative path is
 * against the working directory) and is written back there while its folder exists; else it lasts as long as this object.
 */
class MemoryTools(val memoryName: String, memoryFilePath: String? = null) {
  private val file: Path? = memoryFilePath?.let { Path.of(it) }
  private val entries: MutableList<String> =
    file?.takeIf { Files.isRegularFile(it) }?.let { Gson().fromJson(Files.readString(it), Array<String>::class.java)?.toMutableList() } ?: mutableListOf()

  fun getTools(): Set<Tool<*>> = setOf(AddTool(), ReadTool())

  /** The memory as the agents' prompt shows it; empty while it holds nothing. */
  fun peekAsPrompt(): String = synchronized(entries) {
    if (entries.isEmpty()) "" else "**Memory $memoryName**\n" + entries.joinToString("\n") { "- $it" }
  }

  private inner class AddTool : Tool<MemoryEntry> {
    override val name = "add_to_$memoryName"
    override val description = "Adds an entry to the memory $memoryName, which the agents read at the start of each run."
    override suspend fun handle(project: Project, args: MemoryEntry): Response = synchronized(entries) {
      entries += args.entry
      file?.takeIf { Files.isDirectory(it.toAbsolutePath().parent) }?.let { Files.writeString(it, Gson().toJson(entries)) }
      Response("added to $memoryName")
    }
  }

  private inner class ReadTool : Tool<NoArgs> {
    override val name = "read_$memoryName"
    override val description = "Reads the entries of the memory $memoryName."
    override suspend fun handle(project: Project, args: NoArgs) = Response(peekAsPrompt().ifEmpty { "$memoryName is empty" })
  }
}
