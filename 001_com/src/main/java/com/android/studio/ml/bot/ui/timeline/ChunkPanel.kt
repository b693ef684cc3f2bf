/*
 * Base Swing panel for one chunk of a language-model reply. It uses a BorderLayout with the
 * chunk's content in the CENTER and an actions row in the SOUTH that starts hidden. Callers pass a
 * chunk to display on the EDT, which stores it and then lets the subclass's displayChunk read it
 * through chunk and install its view via setContent. Every public add overload throws, so children
 * only enter through setContent and the actions panel, both of which use super.add.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.util.registerUiInspectorInfoProvider
import com.intellij.openapi.Disposable
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.LayoutManager
import javax.swing.JComponent

/**
 * JPanel for displaying a chunk of a LM response message.
 */
sealed class ChunkPanel<out T : MessageChunk>(protected val disposable: Disposable) : BorderLayoutPanel() {
  init {
    // The lambda reads _chunk only when the inspector asks, so it reports the chunk last
    // displayed, or null before the first display.
    registerUiInspectorInfoProvider(this) { mapOf("chunk" to _chunk) }
  }

  private var _chunk: @UnsafeVariance T? = null
  /**
   * Throws IllegalStateException until display has been called at least once.
   */
  val chunk: T
    get() = _chunk ?: throw IllegalStateException("The chunk was expected to be non-null, but it was null")

  private var chunkComponent: JComponent? = null

  /**
   * A non-null value is added to the CENTER, and null removes the previously held component if
   * there was one.
   */
  private fun setChunkComponent(value: JComponent?) {
    val oldContent = chunkComponent
    chunkComponent = value
    if (value != null) {
      super.add(value, BorderLayout.CENTER)
    } else {
      if (oldContent != null) {
        super.remove(oldContent)
      }
    }
  }

  @RequiresEdt
  fun display(chunk: @UnsafeVariance T) {
    // The chunk must be stored before displayChunk runs, since subclasses read it through chunk,
    // which would otherwise throw.
    _chunk = chunk
    displayChunk()
  }

  protected abstract fun displayChunk()

  // Added through super since the add() overrides below reject direct additions.
  protected val actionsPanel: ActionsPanel = ActionsPanel(this, disposable).also {
    super.add(it, BorderLayout.SOUTH)
    it.isVisible = false
  }

  /**
   * True only after setActions received a non-empty list and the panel still holds children.
   */
  val hasActions: Boolean
    get() {
      actionsPanel.apply {
        return isVisible && components.isNotEmpty()
      }
    }

  /**
   * ERROR level turns Kotlin call sites into compile errors, and the throw covers callers that
   * reach the method another way, such as through a Container reference.
   */
  @Deprecated(message = "Cannot add components directly, use setContent()", replaceWith = ReplaceWith("setContent(comp)"), level = DeprecationLevel.ERROR)
  override fun add(comp: Component?): Component = throw UnsupportedOperationException("Unsupported")

  @Deprecated(message = "Cannot add components directly, use setContent()", replaceWith = ReplaceWith("setContent(comp)"), level = DeprecationLevel.ERROR)
  override fun add(name: String?, comp: Component?): Component = throw UnsupportedOperationException("Unsupported")

  @Deprecated(message = "Cannot add components directly, use setContent()", replaceWith = ReplaceWith("setContent(comp)"), level = DeprecationLevel.ERROR)
  override fun add(comp: Component?, index: Int): Component = throw UnsupportedOperationException("Unsupported")

  @Deprecated(message = "Cannot add components directly, use setContent()", replaceWith = ReplaceWith("setContent(comp)"), level = DeprecationLevel.ERROR)
  override fun add(comp: Component, constraints: Any?): Unit = throw UnsupportedOperationException("Unsupported")

  @Deprecated(message = "Cannot add components directly, use setContent()", replaceWith = ReplaceWith("setContent(comp)"), level = DeprecationLevel.ERROR)
  override fun add(comp: Component?, constraints: Any?, index: Int): Unit = throw UnsupportedOperationException("Unsupported")

  @Deprecated(message = "Cannot change the LayoutManager, pass a JPanel with the desired LayoutManager to setContent() instead",
              replaceWith = ReplaceWith("setContent(JPanel(mgr).apply { ... })"), level = DeprecationLevel.ERROR)
  /**
   * Only BorderLayout is accepted, so the CENTER/SOUTH placement of content and actions stays
   * valid.
   */
  override fun setLayout(mgr: LayoutManager?) {
    if (mgr is BorderLayout) super.setLayout(mgr) else throw UnsupportedOperationException("Unsupported")
  }

  fun setContent(comp: JComponent) = setChunkComponent(comp)

  protected fun setActions(actions: List<ChunkAction>) {
    // An empty list clears and hides the actions panel, which makes hasActions false.
    if (actions.isNotEmpty()) {
      actionsPanel.display(actions)
      actionsPanel.isVisible = true
    } else {
      actionsPanel.removeAll()
      actionsPanel.isVisible = false
    }
  }
}
