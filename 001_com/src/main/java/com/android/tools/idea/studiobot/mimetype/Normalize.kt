package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType

/** [mimeType] without its parameters, e.g. [MimeType.XML] for [MimeType.RESOURCE]. */
fun normalize(mimeType: MimeType): MimeType? = mimeType.base()
