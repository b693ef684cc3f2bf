// Stand-in for the host's tool-window contents: Content, ContentFactory, ContentManager.
package com.intellij.ui.content

import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent
import javax.swing.JPanel

open class Content(val component: JComponent, var displayName: String?, val isLockable: Boolean) : UserDataHolderBase() {
  var isPinned = false
}

open class ContentFactory {
  open fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean) = Content(component ?: JPanel(), displayName, isLockable)

  companion object {
    private val instance = ContentFactory()
    @JvmStatic fun getInstance() = instance
  }
}

/** Holds a tool window's contents; listeners run after every change. */
open class ContentManager {
  private val list = mutableListOf<Content>()
  val listeners = mutableListOf<Runnable>()
  val factory get() = ContentFactory.getInstance()
  val contents: Array<Content> get() = list.toTypedArray()
  val contentCount get() = list.size
  var selectedContent: Content? = null
    set(c) { field = c; changed() }

  fun addContent(content: Content) = addContent(content, list.size)
  fun addContent(content: Content, order: Int) { list.add(order, content); if (selectedContent == null) selectedContent = content else changed() }
  /**
   * The dispose flag is ignored in this stub, unlike IntelliJ Platform, where passing true also
   * disposes the removed content.
   */
  fun removeContent(content: Content, dispose: Boolean): Boolean = list.remove(content).also {
    if (selectedContent == content) selectedContent = list.firstOrNull() else changed()
  }
  private fun changed() = listeners.forEach { it.run() }
}
