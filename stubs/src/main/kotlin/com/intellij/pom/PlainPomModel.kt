// Stand-in for the host's PSI change model: a change to a PSI tree runs as it is, with the tree aspect the core's tree changes ask for.
package com.intellij.pom

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.pom.tree.TreeAspect

class PlainPomModel : UserDataHolderBase(), PomModel {
  private val tree = TreeAspect()

  @Suppress("UNCHECKED_CAST")
  override fun <T : PomModelAspect> getModelAspect(aClass: Class<T>): T? = if (aClass == TreeAspect::class.java) tree as T else null

  override fun runTransaction(transaction: PomTransaction) = transaction.run()
}
