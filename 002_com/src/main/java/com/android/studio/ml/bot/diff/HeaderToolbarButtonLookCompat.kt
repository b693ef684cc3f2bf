/*
 * Open subclass of the platform's header toolbar button look, adding nothing.
 */
package com.android.studio.ml.bot.diff

import com.intellij.openapi.wm.impl.customFrameDecorations.header.toolbar.HeaderToolbarButtonLook

open class HeaderToolbarButtonLookCompat : HeaderToolbarButtonLook()
