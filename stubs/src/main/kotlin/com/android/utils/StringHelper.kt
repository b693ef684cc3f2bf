// Stand-in for the Android tools' string helpers.
package com.android.utils

import java.util.Locale

object StringHelper {
  @JvmStatic fun usLocaleCapitalize(text: String) = text.replaceFirstChar { it.titlecase(Locale.US) }
}
