// Stand-in for the CMake plug-in's language: the CMake file type (CMakeLists.txt and *.cmake), a plain lexer of
// commands, arguments, comments, strings and parentheses, and a flat PSI file over its tokens.
package com.jetbrains.cmake

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.core.CoreApplicationEnvironment
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.LexerBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.openapi.vfs.VirtualFile

object CMakeLanguage : Language("CMake")

object CMakeFileType : LanguageFileType(CMakeLanguage) {
  const val FILE_NAME = "CMakeLists.txt"
  override fun getName() = "CMake"
  override fun getDescription() = "CMake"
  override fun getDefaultExtension() = "cmake"
  override fun getIcon() = null
}

object CMakeTokens {
  @JvmField val FILE = IFileElementType(CMakeLanguage)
  /** A word followed by '(' outside any parentheses: the command's name. */
  @JvmField val COMMAND = IElementType("CMAKE_COMMAND", CMakeLanguage)
  @JvmField val ARGUMENT = IElementType("CMAKE_ARGUMENT", CMakeLanguage)
  @JvmField val STRING = IElementType("CMAKE_STRING", CMakeLanguage)
  @JvmField val COMMENT = IElementType("CMAKE_COMMENT", CMakeLanguage)
  @JvmField val LPAREN = IElementType("CMAKE_LPAREN", CMakeLanguage)
  @JvmField val RPAREN = IElementType("CMAKE_RPAREN", CMakeLanguage)
}

class CMakeLexer : LexerBase() {
  private var buf: CharSequence = ""
  private var end = 0
  private var start = 0
  private var tokenEnd = 0
  private var type: IElementType? = null
  private var depth = 0

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    buf = buffer; end = endOffset; tokenEnd = startOffset; depth = initialState
    advance()
  }

  override fun advance() {
    start = tokenEnd
    if (start >= end) { type = null; return }
    val c = buf[start]
    var i = start + 1
    type = when {
      c.isWhitespace() -> { while (i < end && buf[i].isWhitespace()) i++; TokenType.WHITE_SPACE }
      // A comment runs to the end of its line, so the bracket form #[[ ... ]] that CMake allows is
      // not lexed as one comment here.
      c == '#' -> { while (i < end && buf[i] != '\n') i++; CMakeTokens.COMMENT }
      c == '"' -> {
        while (i < end && buf[i] != '"') i += if (buf[i] == '\\') 2 else 1
        i = minOf(i + 1, end); CMakeTokens.STRING
      }
      c == '(' -> { depth++; CMakeTokens.LPAREN }
      c == ')' -> { depth = maxOf(0, depth - 1); CMakeTokens.RPAREN }
      else -> {
        // An unquoted word stops at whitespace, parentheses, quotes or '#', so a bracket argument
        // such as [[a b]] becomes the two ARGUMENT tokens "[[a" and "b]]", though CMake reads it
        // as one argument.
        while (i < end && !buf[i].isWhitespace() && buf[i] !in "()\"#") i++
        var j = i
        while (j < end && buf[j].isWhitespace()) j++
        if (depth == 0 && j < end && buf[j] == '(') CMakeTokens.COMMAND else CMakeTokens.ARGUMENT
      }
    }
    tokenEnd = i
  }

  override fun getState() = depth
  override fun getTokenType() = type
  override fun getTokenStart() = start
  override fun getTokenEnd() = tokenEnd
  override fun getBufferSequence() = buf
  override fun getBufferEnd() = end
}

/** A CMake file is one flat node of the lexer's tokens. */
class CMakeParserDefinition : ParserDefinition {
  override fun createLexer(project: Project?) = CMakeLexer()
  /**
   * The file node holds the tokens as flat leaves, where the CMake plug-in's parser builds command
   * and argument elements.
   */
  override fun createParser(project: Project?) = PsiParser { root, b -> b.mark().also { while (!b.eof()) b.advanceLexer() }.done(root); b.treeBuilt }
  override fun getFileNodeType() = CMakeTokens.FILE
  override fun getCommentTokens() = TokenSet.create(CMakeTokens.COMMENT)
  override fun getStringLiteralElements() = TokenSet.create(CMakeTokens.STRING)
  override fun createElement(node: ASTNode): PsiElement = error("no composite CMake elements")
  override fun createFile(viewProvider: FileViewProvider) = CMakeFile(viewProvider)
}

class CMakeFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, CMakeLanguage) {
  override fun getFileType() = CMakeFileType
}

/**
 * Makes `CMakeLists.txt` and `*.cmake` files CMake files, with their PSI, in the host's file type registry over the core's, where, as in
 * the IDE, a file of a type that no one registers is plain text when its content is text.
 */
fun registerCMake(environment: CoreApplicationEnvironment) {
  environment.registerFileType(CMakeFileType, CMakeFileType.defaultExtension)
  environment.registerParserDefinition(CMakeParserDefinition())
  val base = FileTypeRegistry.getInstance()
  val named = object : FileTypeRegistry() {
    override fun isFileIgnored(file: VirtualFile) = base.isFileIgnored(file)
    override fun getRegisteredFileTypes(): Array<FileType> = base.registeredFileTypes
    override fun getFileTypeByFile(file: VirtualFile): FileType = getFileTypeByFileName(file.name).takeIf { it == CMakeFileType }
      ?: base.getFileTypeByFile(file).takeUnless { it is UnknownFileType && !file.isDirectory && 0.toByte() !in file.inputStream.use { s -> s.readNBytes(4096) } }
      ?: PlainTextFileType.INSTANCE
    override fun getFileTypeByFileName(fileName: String): FileType = if (fileName == CMakeFileType.FILE_NAME) CMakeFileType else base.getFileTypeByFileName(fileName)
    override fun findFileTypeByName(fileTypeName: String) = base.findFileTypeByName(fileTypeName)
  }
  FileTypeRegistry.setInstanceSupplier { named }
}
