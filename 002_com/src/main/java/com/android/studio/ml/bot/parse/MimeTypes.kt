package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType

/** [mimeType] without its parameters. */
fun base(mimeType: MimeType): MimeType = mimeType.base()
