/*
 * Declares the private base name of this module's message resource bundle.
 */
package com.android.studio.ml

import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE = "messages.SmlAndroidBundle"
