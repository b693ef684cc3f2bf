package com.android.studio.ml.designer.compose.utils

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.base.psi.imports.addImport
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtImportList
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtScript

/**
 * Appends a [KotlinCodeBlock] to a PsiFile and returns a version of the
 * Document that represents the updated PsiFile.
 *
 * If the optional [inline] parameter is set to true, the Document that is
 * returned is the one that is being used to hold the original PsiFile contents (which
 * is associated to a [PsiFile]). Otherwise a new Document instance based on a temporary
 * [PsiFile] is returned.
 */
fun appendBlock(project: Project, psiFile: PsiFile, kotlinCodeBlock: KotlinCodeBlock, inline: Boolean = false): Document {
  val documentManager = PsiDocumentManager.getInstance(project)
  val originalDocument = documentManager.getDocument(psiFile) ?: throw RuntimeException("No document associated with ${psiFile.name}")

  val (documentFile, documentToModify) = if (inline) {
    // Work with the document directly and update the existing PsiFile
    psiFile to originalDocument
  }
  else {
    // Create a new PsiFile and associated document so we only update the document and leave the PsiFile intact
    val copiedDocumentFile = PsiFileFactory.getInstance(project).createFileFromText(psiFile.language, originalDocument.text)
    copiedDocumentFile to PsiDocumentManager.getInstance(project).getDocument(copiedDocumentFile)!!
  }

  // Document changes must run inside a write command.
  WriteCommandAction.runWriteCommandAction(project) {
    // Add the fragments that aren't imports at the end of files
    kotlinCodeBlock.fragments.filter { it.type != KotlinCodeFragmentType.IMPORTS }
      .forEach { documentToModify.insertString(documentToModify.textLength, "\n${it.text}") }
    // The inserted text must be committed to PSI before imports are added, since
    // addImportsFromBlock works on the PSI tree rather than the document.
    documentManager.commitDocument(documentToModify)
    addImportsFromBlock(kotlinCodeBlock, documentFile)
  }
  return documentToModify
}

/**
 * Returns the text between the start of the line containing the given offset and that offset.
 */
fun getIndent(file: PsiFile, offset: Int): CharSequence {
  val project = file.project
  val documentManager = PsiDocumentManager.getInstance(project)
  val document = documentManager.getDocument(file)
  val chars = document?.immutableCharSequence ?: file.text
  // With no newline before the offset, lastIndexOf gives -1, so the line starts at 0.
  val lineBegin = chars.lastIndexOf('\n', offset - 1) + 1
  return chars.subSequence(lineBegin, offset).toString()
}

/**
 * Strips package qualifiers and all whitespace from a type's text, so
 * "kotlin.collections.Map<com.x.Key, Int>" becomes "Map<Key,Int>".
 */
private fun simpleType(s: String): String {
  // Text with no dot or whitespace is already in simple form and is returned as is.
  if (s.none { it == '.' || it.isWhitespace() }) return s

  val sb = StringBuilder(s.length)
  var j = 0
  val n = s.length
  while (j < n) {
    val c = s[j]
    if (c.isWhitespace()) {
      j++ // skip the whitespace
      continue
    }
    if (!c.isJavaIdentifierPart()) {
      sb.append(c)
      j++
      continue
    }
    // Read the run of identifier chars
    var k = j + 1
    while (k < n && s[k].isJavaIdentifierPart()) k++
    // If the token is immediately followed by '.', drop the token AND that dot.
    // (Avoid dropping when it's the '..' span operator.)
    if (k < n && s[k] == '.' && !s.startsWith("..", k)) {
      j = k + 1 // skip token + the single dot, keep scanning
      continue
    }
    // Otherwise copy the current token, leaving out whitespace.
    for (t in j until k) {
      val cc = s[t]
      if (!cc.isWhitespace()) {
        sb.append(cc)
      }
    }
    j = k
  }
  return sb.toString()
}

/**
 * Gets a simple printname of the type of a KtParameter from its text, without doing a complete
 * resolution. So if the parameter's type id not fully qualified into the code then it
 * may be wrong.
 */
private fun getTypeString(param: KtParameter): String {
  // A parameter with no written type, such as a lambda parameter, shows up as "?".
  return param.typeReference?.text?.let { simpleType(it) } ?: "?"
}

/**
 * Returns a simple signature for a declaration.
 */
fun getSignature(decl: KtDeclaration): String {
  if (decl is KtScript) return ""

  val parent = decl.parent

  val parentDecl = PsiTreeUtil.getParentOfType(parent, KtDeclaration::class.java, true)
  val prefix = (parentDecl?.let {
    // Enclosing declarations are joined with '.', so a function foo(a: kotlin.Int) inside class A
    // gives "A.foo(Int)". A script yields "", which leaves no leading dot.
    getSignature(it).let { sig -> if (sig.isEmpty()) sig else "$sig." }
  } ?: "")

  if (decl is KtFunction) {
    val params = decl.valueParameters.joinToString(",") { getTypeString(it) }
    return "$prefix${decl.name}($params)"
  }
  else {
    return "${prefix}${decl.name}"
  }
}

/**
 * Adds imports to a user's [KtFile] from a [KotlinCodeBlock]. This does nothing if the user's
 * file already has an import for the same short names.
 */
fun addImportsFromBlock(
  block: KotlinCodeBlock,
  userFile: PsiFile,
) {
  val ktFile = userFile as? KtFile
               ?: throw IllegalStateException("Expected file to be of type KtFile")

  val importList = ktFile.importList
  // Only short names are compared, so an import of another type with the same short name blocks
  // adding the block's import.
  val existingImportShortNames = importList?.imports?.map { it.importedFqName?.shortName() }?.toSet() ?: emptySet()

  val blockImportFqns = block.fragments.filter { it.type == KotlinCodeFragmentType.IMPORTS }
    .flatMap { frag -> (frag.getPsi(userFile) as? KtImportList)?.imports ?: emptyList() }
    .mapNotNull { it.importedFqName }

  // For each found import in the block, if its short name isn't already imported, add it.
  blockImportFqns.filter { fqName -> !existingImportShortNames.contains(fqName.shortName()) }
    .forEach { fqName ->
      ktFile.addImport(fqName)
    }
}
