// Stand-in for the host platform's `Path.outputStream()` shortcut.
package com.intellij.util.io

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/** Opens the file for writing from its start, creating it and its missing parent folders. */
fun Path.outputStream(): OutputStream {
  parent?.let { Files.createDirectories(it) }
  return Files.newOutputStream(this)
}
