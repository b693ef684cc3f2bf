// Stand-in for the host's custom-file-type lexer: at each position the token parsers are tried in turn; where none matches, handleTokenNotFound makes the token.
package com.intellij.ide.highlighter.custom

import com.intellij.ide.highlighter.custom.tokens.TokenInfo
import com.intellij.ide.highlighter.custom.tokens.TokenParser
import com.intellij.lexer.LexerBase

abstract class AbstractCustomLexer(private val parsers: List<TokenParser>) : LexerBase() {
  @JvmField protected var myBuffer: CharSequence = ""
  @JvmField protected var myPosition = 0
  @JvmField protected var myEndOffset = 0
  @JvmField protected val myCurrentToken = TokenInfo()

  /**
   * Abstract in this stub, so every subclass must set the token here; IntelliJ's
   * AbstractCustomLexer is a concrete class whose default makes a one-character token of type
   * CHARACTER.
   */
  protected abstract fun handleTokenNotFound()

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    myBuffer = buffer
    myEndOffset = endOffset
    myCurrentToken.updateData(startOffset, startOffset, null)
    advance()
  }

  override fun advance() {
    myPosition = myCurrentToken.end
    if (myPosition >= myEndOffset) myCurrentToken.updateData(myPosition, myPosition, null)
    else if (parsers.none { it.parse(myBuffer, myPosition, myEndOffset, myCurrentToken) }) handleTokenNotFound()
  }

  override fun getState() = 0
  override fun getTokenType() = myCurrentToken.type
  override fun getTokenStart() = myCurrentToken.start
  override fun getTokenEnd() = myCurrentToken.end
  override fun getBufferSequence() = myBuffer
  override fun getBufferEnd() = myEndOffset
}
