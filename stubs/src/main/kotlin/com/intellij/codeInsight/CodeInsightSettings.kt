// Stand-in for the host's code insight settings: only whether imports are added on paste, asked by default.
package com.intellij.codeInsight

class CodeInsightSettings {
  @JvmField var ADD_IMPORTS_ON_PASTE = ASK

  companion object {
    const val YES = 1
    const val NO = 2
    const val ASK = 3
    private val instance = CodeInsightSettings()
    @JvmStatic fun getInstance() = instance
  }
}
