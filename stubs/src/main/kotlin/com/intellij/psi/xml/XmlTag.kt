// Stand-in for the host's XmlTag and XmlFile: a tag in an XML file's PSI, and the file with its root tag.
package com.intellij.psi.xml

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface XmlTag : PsiElement {
  val name: String
}

interface XmlFile : PsiFile {
  val rootTag: XmlTag?
}
