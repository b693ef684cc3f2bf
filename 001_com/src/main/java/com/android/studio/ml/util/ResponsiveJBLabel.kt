package com.android.studio.ml.util

import com.intellij.ui.components.JBLabel

/**
 * A label set up by [textBlock], which it runs again on each look-and-feel change, so the fonts,
 * colours and text it sets follow the theme.
 */
open class ResponsiveJBLabel(text: String = "", textBlock: ResponsiveJBLabel.() -> Unit = {}) : JBLabel(text) {
  // Null while JLabel's constructor calls updateUI, before this field is set.
  private val block: (ResponsiveJBLabel.() -> Unit)? = textBlock

  init {
    textBlock()
  }

  override fun updateUI() {
    super.updateUI()
    block?.invoke(this)
  }
}
