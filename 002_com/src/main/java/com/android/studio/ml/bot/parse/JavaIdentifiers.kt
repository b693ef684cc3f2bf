package com.android.studio.ml.bot.parse

import javax.lang.model.SourceVersion

/** Whether this is one name that Java accepts for a class, method or variable (no keyword). */
fun String.isValidJavaIdentifier() = SourceVersion.isIdentifier(this) && !SourceVersion.isKeyword(this)
