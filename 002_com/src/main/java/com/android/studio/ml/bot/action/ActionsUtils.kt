package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.CodeBlock
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.isJava
import com.android.studio.ml.bot.parse.isKotlin

/** Determine whether to use an AST insertion or a simple append. */
fun useAstInsert(block: CodeBlock): Boolean {
  if (!block.language.isKotlin && !block.language.isJava) {
    return false
  }
  // A single BLOCK fragment forces a plain append; only Kotlin or Java blocks without one use AST
  // insertion.
  block.fragments.forEach {
    if (it.type == CodeFragmentType.BLOCK) {
      return false
    }
  }
  return true
}
