// Stand-in for the host's rolling log file handler: the JDK's file handler writing plain text records to the one file; it does not roll over.
package com.intellij.openapi.diagnostic

import java.nio.file.Files
import java.nio.file.Path
import java.util.logging.FileHandler
import java.util.logging.SimpleFormatter

/** Writes records to [path] (appended to what it holds where [append]); [limit] and [count] are not kept to. */
class RollingFileHandler(path: Path, limit: Long, count: Int, append: Boolean) :
  FileHandler(path.also { Files.createDirectories(it.parent) }.toString().replace("%", "%%"), append) {
  init { formatter = SimpleFormatter() }
}
