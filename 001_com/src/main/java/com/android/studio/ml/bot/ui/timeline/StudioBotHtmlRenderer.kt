package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ModelProvider
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.renderer.html.CoreHtmlNodeRenderer
import org.commonmark.renderer.html.HtmlNodeRendererContext

internal class StudioBotHtmlRenderer(context: HtmlNodeRendererContext) :
  CoreHtmlNodeRenderer(context) {
  override fun getNodeTypes(): Set<Class<out Node>> {
    // This renderer takes over only these node types.
    return setOf(Link::class.java, Image::class.java, Text::class.java)
  }

  override fun render(node: Node) {
    var text: String? = null
    when (node) {
      is Link -> {
        // Only file links, or any link when the model sanitizes links, stay clickable anchors.
        if (
          node.destination.startsWith("file://") ||
          ModelProvider.activeModelProvider().model.config().linksSanitized
        ) {
          super.render(node)
          return
        }
        // Other links keep only their title; a null title writes nothing, and the label still
        // comes from the children.
        text = node.title
      }

      is Image -> text = node.title
      is Text -> {
        text = node.literal
        // Ensure that any long tokens can be split so that the editor doesn't have to.
        text = BreakMarkerInserter.insertBreakMarkersInLongTokens(text)
      }
    }
    if (text != null) {
      // This renders the node as text. Image, Link (within check) will fall into here.
      context.writer.text(text)
    }
    this.visitChildren(node)
  }
}
