// Stand-in for Document members the core's Document lacks: insertString, deleteString.
package com.intellij.openapi.editor

fun Document.insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

fun Document.deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
