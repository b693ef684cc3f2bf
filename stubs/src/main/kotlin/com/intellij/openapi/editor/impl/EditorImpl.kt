// Stand-in for the host's editor implementation: an editor with a disposable that ends when the editor is released.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase

abstract class EditorImpl : UserDataHolderBase(), Editor {
  val disposable: Disposable = Disposer.newDisposable("editor")
}
