/*
 * Holds one logger shared by the Compose Preview agent code.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance("#com.android.studio.ml.designer.compose.preview.agents")
