// Stand-in for the host's XmlToken and XmlFile: a token of an XML file's PSI, and the file with its root tag (XmlTag.java: a tag).
package com.intellij.psi.xml

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

interface XmlToken : PsiElement {
  val tokenType: IElementType
}

interface XmlFile : PsiFile {
  val rootTag: XmlTag?
}

/** The tokens of the XML stand-in's lexer; each makes a leaf that is an [XmlToken]. */
object XmlTokenType {
  private class TokenType(name: String) : IElementType(name, com.intellij.util.xml.XmlLanguage), com.intellij.psi.tree.ILeafElementType {
    override fun createLeafNode(leafText: CharSequence): com.intellij.lang.ASTNode = object : com.intellij.psi.impl.source.tree.LeafPsiElement(this, leafText), XmlToken {
      override val tokenType get() = elementType
    }
  }

  @JvmField val XML_START_TAG_START: IElementType = TokenType("XML_START_TAG_START")
  @JvmField val XML_END_TAG_START: IElementType = TokenType("XML_END_TAG_START")
  @JvmField val XML_EMPTY_ELEMENT_END: IElementType = TokenType("XML_EMPTY_ELEMENT_END")
  @JvmField val XML_TAG_END: IElementType = TokenType("XML_TAG_END")
  /** Any other run of text: a name, an attribute, a value, character data, a comment or declaration. */
  @JvmField val XML_DATA_CHARACTERS: IElementType = TokenType("XML_DATA_CHARACTERS")
}
