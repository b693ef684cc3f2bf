/*
 * Looks up the plug-in's localized messages by key in the messages.SmlBundle resource bundle and
 * fills in their parameters.
 */
package com.android.studio.ml

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.SmlBundle"

object SmlBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String =
    getMessage(key, *params)
}
