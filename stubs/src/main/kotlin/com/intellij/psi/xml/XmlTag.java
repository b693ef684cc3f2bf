// Stand-in for the host's XmlTag: a tag in an XML file's PSI.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlTag extends PsiElement {
  String getName();

  /** The value of the attribute {@code name} of this tag, unquoted; null when the tag has none. */
  String getAttributeValue(String name);
}
