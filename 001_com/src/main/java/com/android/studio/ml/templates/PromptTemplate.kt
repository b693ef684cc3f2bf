/*
 * Holds a prompt template's name and text, plus two boolean flags.
 */
package com.android.studio.ml.templates

data class PromptTemplate(
  var name: String = "",
  var text: String = "",
  var enabled: Boolean = false,
  var showInSlashCommands: Boolean = false,
)
