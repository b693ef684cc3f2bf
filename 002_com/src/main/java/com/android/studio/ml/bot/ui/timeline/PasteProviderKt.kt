/*
 * Treats a transferable as an attachment when it offers image data or a file list.
 */
@file:JvmName("PasteProviderKt")

package com.android.studio.ml.bot.ui.timeline

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

private val ATTACHMENT_DATA_FLAVORS =
  setOf(
    DataFlavor.imageFlavor,
    DataFlavor.javaFileListFlavor
  )

internal fun Transferable.isAttachmentType() = transferDataFlavors
  .any { ATTACHMENT_DATA_FLAVORS.contains(it) }
