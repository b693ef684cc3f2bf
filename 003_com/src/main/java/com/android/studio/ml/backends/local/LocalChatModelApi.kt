package com.android.studio.ml.backends.local

import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.Socket

/** A model server running on this machine, on [port]. */
interface LocalChatModelApi : AutoCloseable {
  val port: Int
  val name: String

  /** Whether something listens on localhost:[port]. */
  suspend fun isRunning(): Boolean = withContext(Dispatchers.IO) { runCatching { Socket("localhost", port).close() }.isSuccess }
}

/** The tools offered to a local model: reading and writing a file by its path, as in the default chat tool set. */
fun isToolEssential(tool: Prompt.Function): Boolean = tool.name in setOf("get_file_text_by_path", "write_file")
