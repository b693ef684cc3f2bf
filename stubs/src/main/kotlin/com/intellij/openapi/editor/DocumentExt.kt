// Stand-in for Document members the core's Document lacks: insertString, deleteString, getText(range).
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

fun Document.insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

fun Document.deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

fun Document.getText(range: TextRange): String = range.substring(text)
