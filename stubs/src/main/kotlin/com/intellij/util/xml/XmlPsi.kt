// Stand-in for the host's XML language: .xml files parse to an XmlFile whose root tag is read from the document's text.
package com.intellij.util.xml

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.LexerBase
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag

object XmlLanguage : Language("XML")

object XmlFileType : LanguageFileType(XmlLanguage) {
  override fun getName() = "XML"
  override fun getDescription() = "XML"
  override fun getDefaultExtension() = "xml"
  override fun getIcon() = null
}

private val FILE = IFileElementType(XmlLanguage)
private val TEXT = IElementType("XML_TEXT", XmlLanguage)

/** The whole text is one token; the root tag, which stands for the file's element, is read from the text when asked for. */
class XmlParserDefinition : ParserDefinition {
  override fun createLexer(project: Project?) = object : LexerBase() {
    private var buf: CharSequence = ""
    private var start = 0
    private var end = 0
    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) { buf = buffer; start = startOffset; end = endOffset }
    override fun getState() = 0
    override fun getTokenType() = if (start < end) TEXT else null
    override fun getTokenStart() = start
    override fun getTokenEnd() = end
    override fun advance() { start = end }
    override fun getBufferSequence() = buf
    override fun getBufferEnd() = end
  }
  override fun createParser(project: Project?) = PsiParser { root, b -> b.mark().also { while (!b.eof()) b.advanceLexer() }.done(root); b.treeBuilt }
  override fun getFileNodeType() = FILE
  override fun getCommentTokens(): TokenSet = TokenSet.EMPTY
  override fun getStringLiteralElements(): TokenSet = TokenSet.EMPTY
  override fun createElement(node: ASTNode): PsiElement = error("no composite XML elements")
  override fun createFile(viewProvider: FileViewProvider) = XmlPsiFile(viewProvider)
}

class XmlPsiFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, XmlLanguage), XmlFile {
  override fun getFileType() = XmlFileType
  override val rootTag: XmlTag?
    get() = Regex("<([\\w:.-]+)").findAll(viewProvider.document?.text ?: text).map { it.groupValues[1] }.firstOrNull()
      ?.let { n -> object : XmlTag, PsiElement by this { override val name = n } }
}
