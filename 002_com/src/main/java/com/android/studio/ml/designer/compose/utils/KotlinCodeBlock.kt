package com.android.studio.ml.designer.compose.utils

import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.bot.parse.CodeFragmentType

/** A code block of Kotlin code. */
typealias KotlinCodeBlock = CodeBlock

typealias KotlinCodeFragmentType = CodeFragmentType
