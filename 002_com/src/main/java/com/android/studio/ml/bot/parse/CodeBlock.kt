package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.util.TextRange

/**
 * The reified "contents" of a [CodeBlock], modeling Markdown-style structures as Java types.
 *
 * @param metadata Metadata parsed out from the metaline. If no metaline was found, an empty
 *   metadata object is provided.
 * @param text The original block code, unmodified.
 * @param fixedText Autofixed text (by the parser)
 * @param language The language represented in the markdown header of the block. Can be null.
 * @param fragments List of code fragments.
 * @param errors List of alerts from static analysis
 * @param dependencies List of dependencies, such as Gradle dependencies
 * @param qualifications Map of range replacements (corrections)
 * @param actions List of actions for this block
 */
data class CodeBlock
/**
 * Both text (kept unmodified) and fixedText (the parser's autofixed form) are stored, so callers can
 * pick either the original or the corrected code.
 */
constructor(
  override val metadata: SmlMetadata,
  override val text: String,
  val fixedText: String,
  val language: MimeType?,
  val fragments: List<CodeFragment>,
  val errors: List<String>,
  val dependencies: List<DependencyInfo>,
  val qualifications: Map<TextRange, String>,
  val actions: List<CodeBlockAction>
) : Block()
