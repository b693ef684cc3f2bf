// Stand-in for the host's live template colours.
package com.intellij.codeInsight.template.impl

import com.intellij.openapi.editor.colors.TextAttributesKey

object TemplateColors {
  @JvmField val TEMPLATE_VARIABLE_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("TEMPLATE_VARIABLE_ATTRIBUTES")
}
