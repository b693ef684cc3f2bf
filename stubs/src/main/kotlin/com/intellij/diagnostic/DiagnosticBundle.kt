// Stand-in for the host's diagnostic messages: the texts the plug-in asks for.
package com.intellij.diagnostic

object DiagnosticBundle {
  private val texts = mapOf("error.report.title" to "Error Report")

  @JvmStatic fun message(key: String, vararg params: Any): String = texts[key] ?: key
}
