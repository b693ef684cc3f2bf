// Stand-in for the host's XML language: .xml files parse to an XmlFile of tags and their tokens, whose root tag is read from the document's text.
package com.intellij.util.xml

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lexer.LexerBase
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.CompositePsiElement
import com.intellij.psi.tree.ICompositeElementType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTokenType

object XmlLanguage : Language("XML")

object XmlFileType : LanguageFileType(XmlLanguage) {
  override fun getName() = "XML"
  override fun getDescription() = "XML"
  override fun getDefaultExtension() = "xml"
  override fun getIcon() = null
}

private val FILE = IFileElementType(XmlLanguage)

/** A tag, from its start to its end tag (or `/>`); its name and attributes are read from its start tag's text. */
private object XmlTagType : IElementType("XML_TAG", XmlLanguage), ICompositeElementType {
  override fun createCompositeNode(): ASTNode = object : CompositePsiElement(this), XmlTag {
    override fun getName() = Regex("^<([\\w:.-]+)").find(text)?.groupValues?.get(1) ?: ""
    override fun getAttributeValue(name: String) = attributeValue(text, name)
  }
}

/** The value of the attribute [name] in the start tag that [text] begins with. */
private fun attributeValue(text: String, name: String) =
  Regex("""\s${Regex.escape(name)}\s*=\s*(?:"([^"]*)"|'([^']*)')""").find(text.substringBefore('>'))?.let { it.groupValues[1] + it.groupValues[2] }

/** Tags with their start and end tokens; the rest of the text is character data. */
class XmlParserDefinition : ParserDefinition {
  override fun createLexer(project: Project?) = object : LexerBase() {
    private var buf: CharSequence = ""
    private var start = 0
    private var end = 0
    private var limit = 0
    private var inTag = false
    private var type: IElementType? = null
    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
      buf = buffer; end = startOffset; limit = endOffset; inTag = initialState == 1; advance()
    }
    override fun getState() = if (inTag) 1 else 0
    override fun getTokenType() = type
    override fun getTokenStart() = start
    override fun getTokenEnd() = end
    override fun advance() {
      start = end
      fun at(s: String) = buf.startsWith(s, start)
      fun past(s: String, from: Int = start + 1) = buf.indexOf(s, from).let { if (it < 0 || it + s.length > limit) limit else it + s.length }
      val (t, e) = when {
        start >= limit -> null to limit
        // Comments, declarations and processing instructions each come out as a single
        // XML_DATA_CHARACTERS token, where the IDE's XML lexer gives them token types of their
        // own.
        !inTag && at("<!--") -> XmlTokenType.XML_DATA_CHARACTERS to past("-->", start + 4)
        !inTag && (at("<?") || at("<!")) -> XmlTokenType.XML_DATA_CHARACTERS to past(">")
        !inTag && at("</") -> XmlTokenType.XML_END_TAG_START to start + 2
        !inTag && at("<") -> XmlTokenType.XML_START_TAG_START to start + 1
        !inTag -> XmlTokenType.XML_DATA_CHARACTERS to buf.indexOf('<', start).let { if (it < 0 || it > limit) limit else it }
        at("/>") -> XmlTokenType.XML_EMPTY_ELEMENT_END to start + 2
        at(">") -> XmlTokenType.XML_TAG_END to start + 1
        // Inside a tag, names, equals signs and quoted values also come out as
        // XML_DATA_CHARACTERS, unlike the IDE's lexer, which has separate name and attribute value
        // tokens.
        at("\"") || at("'") -> XmlTokenType.XML_DATA_CHARACTERS to past(buf[start].toString())
        else -> XmlTokenType.XML_DATA_CHARACTERS to ((start + 1 until limit).firstOrNull { buf[it] in "/>\"'<" } ?: limit)
      }
      if (t == XmlTokenType.XML_START_TAG_START || t == XmlTokenType.XML_END_TAG_START) inTag = true
      if (t == XmlTokenType.XML_EMPTY_ELEMENT_END || t == XmlTokenType.XML_TAG_END) inTag = false
      type = t
      end = e
    }
    override fun getBufferSequence() = buf
    override fun getBufferEnd() = limit
  }
  override fun createParser(project: Project?) = PsiParser { root, b ->
    val file = b.mark()
    val open = ArrayDeque<PsiBuilder.Marker>()
    while (!b.eof()) {
      val t = b.tokenType
      if (t == XmlTokenType.XML_START_TAG_START) open.addLast(b.mark())
      b.advanceLexer()
      if (t == XmlTokenType.XML_END_TAG_START) {
        while (!b.eof() && b.tokenType != XmlTokenType.XML_TAG_END) b.advanceLexer()
        if (!b.eof()) b.advanceLexer()
      }
      if (t == XmlTokenType.XML_EMPTY_ELEMENT_END || t == XmlTokenType.XML_END_TAG_START) open.removeLastOrNull()?.done(XmlTagType)
    }
    while (open.isNotEmpty()) open.removeLast().done(XmlTagType)
    file.done(root)
    b.treeBuilt
  }
  override fun getFileNodeType() = FILE
  override fun getCommentTokens(): TokenSet = TokenSet.EMPTY
  override fun getStringLiteralElements(): TokenSet = TokenSet.EMPTY
  override fun createElement(node: ASTNode): PsiElement = error("no other composite XML elements")
  override fun createFile(viewProvider: FileViewProvider) = XmlPsiFile(viewProvider)
}

class XmlPsiFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, XmlLanguage), XmlFile {
  override fun getFileType() = XmlFileType
  override val rootTag: XmlTag?
    get() {
      val source = viewProvider.document?.text ?: text
      // The root tag is found from the first '<' followed by a name character in the raw text, not
      // from the parsed tree as the IDE's XmlFile does.
      val tag = Regex("<([\\w:.-]+)").find(source) ?: return null
      return object : XmlTag, PsiElement by this {
        override fun getName() = tag.groupValues[1]
        override fun getAttributeValue(name: String) = attributeValue(source.substring(tag.range.first), name)
      }
    }
}
