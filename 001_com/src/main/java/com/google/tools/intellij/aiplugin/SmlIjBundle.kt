/*
 * Looks up the plug-in's user-facing strings in the messages.SmlIjBundle resource bundle and fills
 * in the params.
 */
package com.google.tools.intellij.aiplugin

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.SmlIjBundle"

object SmlIjBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): @Nls String =
    getMessage(key, *params)
}
