/*
 * Parses a Kotlin or Java answer block into a `CodeBlock`. The raw text is read once to collect
 * syntax error messages and may be fixed up by a language-specific fixer. The fixed text is then
 * read again and split into an import fragment and a body fragment. Dependencies and diffs come
 * only from the fix.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.resolve.JavaCodeFixer
import com.android.studio.ml.bot.parse.resolve.KotlinCodeFixer
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtFile

/**
 * Parses Kotlin and Java code blocks: unresolved names get their imports or qualifications (unless
 * post-processing is skipped), and the code is split into its imports and the rest.
 */
class JvmCodeBlockParser : CodeBlockParser {
  override val languages: List<MimeType> = listOf(MimeType.KOTLIN, MimeType.JAVA)

  /**
   * Always returns a block, even for text full of syntax errors.
   */
  override fun parse(response: String, metadata: SmlMetadata, language: MimeType, project: Project, context: PsiElement?, skipPostProcessing: Boolean): CodeBlock {
    val ideLanguage = language.ideLanguage()
    fun read(text: String) = PsiFileFactory.getInstance(project).createFileFromText("block." + if (language.isJava) "java" else "kt", ideLanguage, text)
    val file = read(response)
    // Errors come from the answer as written, not from the fixed text.
    val errors = ReadAction.compute<List<String>, Throwable> { PsiTreeUtil.findChildrenOfType(file, PsiErrorElement::class.java).map { it.errorDescription } }
    // Without a context element, or with post-processing skipped, `fix` is null: the text stays as
    // sent and dependencies and diffs are empty.
    val fix = if (skipPostProcessing || context == null) null
      else (if (language.isJava) JavaCodeFixer(project, context) else KotlinCodeFixer(project, context)).fixUp(file)
    val fixedText = fix?.fixedText ?: response
    val fragments = ReadAction.compute<List<CodeFragment>, Throwable> {
      val fixed = read(fixedText)
      // An empty import list counts as none, so the body then starts at offset 0.
      val imports = ((fixed as? KtFile)?.importList ?: (fixed as? PsiJavaFile)?.importList)?.takeIf { it.textLength > 0 }
      // The body is everything after the imports, with package lines removed. For example,
      // "package a\nimport b.C\nfun f() {}" gives imports "import b.C" and body "fun f() {}".
      val rest = fixedText.substring(imports?.textRange?.endOffset ?: 0).removePackageDeclarations().trim()
      // Any parse error in the fixed text marks the body as loose statements rather than
      // declarations.
      val type = if (PsiTreeUtil.hasErrorElements(fixed)) CodeFragmentType.BLOCK else CodeFragmentType.DECLARATIONS
      // An empty body adds no fragment, so the list holds zero, one or two fragments.
      listOfNotNull(imports?.let { CodeFragment(CodeFragmentType.IMPORTS, it.text, ideLanguage) }, rest.ifEmpty { null }?.let { CodeFragment(type, it, ideLanguage) })
    }
    val dependencies = fix?.dependencies.orEmpty().map { DependencyInfo(it) }
    // Add Dependencies is offered only when the fix found dependencies.
    val actions = listOf(CodeBlockAction.INSERT_AT_CURSOR, CodeBlockAction.NEW_FILE, CodeBlockAction.SCRATCH_FILE) +
      listOfNotNull(CodeBlockAction.ADD_DEPENDENCIES.takeIf { dependencies.isNotEmpty() })
    return CodeBlock(metadata, response, fixedText, language, fragments, errors, dependencies, fix?.diffs.orEmpty(), actions)
  }
}
