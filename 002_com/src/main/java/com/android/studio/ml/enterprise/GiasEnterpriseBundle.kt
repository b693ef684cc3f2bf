/*
 * Resolves localized enterprise messages from the messages.GiasEnterpriseBundle resource bundle,
 * filling any params into the text found for key.
 */
package com.android.studio.ml.enterprise

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

object GiasEnterpriseBundle :
  DynamicBundle("messages.GiasEnterpriseBundle") {
  fun message(
    @PropertyKey(resourceBundle = "messages.GiasEnterpriseBundle") key: String,
    vararg params: Any,
  ): @Nls String {
    return getMessage(key, *params)
  }
}
