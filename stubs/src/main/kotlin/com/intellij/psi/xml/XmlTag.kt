// Stand-in for the host's XmlTag: a tag in an XML file's PSI.
package com.intellij.psi.xml

import com.intellij.psi.PsiElement

interface XmlTag : PsiElement
