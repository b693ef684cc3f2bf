// Stand-in for the host's custom-file-type token parsers: a token found at a position, and a token that starts with a prefix.
package com.intellij.ide.highlighter.custom.tokens

import com.intellij.psi.tree.IElementType

class TokenInfo {
  var start = 0; private set
  var end = 0; private set
  var type: IElementType? = null; private set

  fun updateData(start: Int, end: Int, type: IElementType?) { this.start = start; this.end = end; this.type = type }
}

abstract class TokenParser {
  /** Whether a token starts at [position]; if so it is put in [token]. */
  abstract fun parse(buffer: CharSequence, position: Int, end: Int, token: TokenInfo): Boolean
}

/** A token starting with [prefix]; [getTokenEnd] tells where it ends, given the offset after the prefix. */
abstract class PrefixedTokenParser(private val prefix: String, private val tokenType: IElementType) : TokenParser() {
  protected abstract fun getTokenEnd(position: Int): Int

  override fun parse(buffer: CharSequence, position: Int, end: Int, token: TokenInfo): Boolean {
    if (position + prefix.length > end || !buffer.startsWith(prefix, position)) return false
    token.updateData(position, getTokenEnd(position + prefix.length), tokenType)
    return true
  }
}
