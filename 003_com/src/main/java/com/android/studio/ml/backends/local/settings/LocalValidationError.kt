/*
 * Lists the error kinds for a local provider's port field, and provides a document filter that
 * strips non-digits from any inserted or replacing text.
 */
package com.android.studio.ml.backends.local.settings

import com.android.studio.ml.templates.modelproviders.data.ValidationError
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

enum class LocalValidationError : ValidationError { EmptyProviderPort, InvalidPort, DuplicateProviderPort }

/** Lets only digits into the document. */
class DigitDocumentFilter : DocumentFilter() {
  override fun insertString(fb: FilterBypass, offset: Int, string: String?, attr: AttributeSet?) =
    super.insertString(fb, offset, string?.filter(Char::isDigit), attr)

  /**
   * Pasting "80a80" over a selection, for example, puts "8080" in its place.
   */
  override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) =
    super.replace(fb, offset, length, text?.filter(Char::isDigit), attrs)
}
