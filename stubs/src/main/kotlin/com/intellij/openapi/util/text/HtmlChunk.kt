// Stand-in for the host's HTML chunks (the core's copy lacks list tags, attributes and several children): escaped text, raw HTML and elements.
package com.intellij.openapi.util.text

abstract class HtmlChunk {
  abstract fun appendTo(builder: StringBuilder)

  fun wrapWith(tag: String) = tag(tag).child(this)

  fun wrapWith(element: Element) = element.child(this)

  override fun toString() = StringBuilder().also { appendTo(it) }.toString()

  class Element internal constructor(private val tag: String, private val attributes: Map<String, String> = emptyMap(), private val children: List<HtmlChunk> = emptyList()) : HtmlChunk() {
    fun attr(name: String, value: String) = Element(tag, attributes + (name to value), children)
    fun child(chunk: HtmlChunk) = Element(tag, attributes, children + chunk)
    fun children(vararg chunks: HtmlChunk) = Element(tag, attributes, children + chunks)
    fun addText(text: String) = child(text(text))
    fun addRaw(html: String) = child(raw(html))

    override fun appendTo(builder: StringBuilder) {
      builder.append('<').append(tag)
      attributes.forEach { (name, value) -> builder.append(' ').append(name).append("=\"").append(escape(value)).append('"') }
      builder.append('>')
      children.forEach { it.appendTo(builder) }
      builder.append("</").append(tag).append('>')
    }
  }

  private class Html(private val html: String) : HtmlChunk() {
    override fun appendTo(builder: StringBuilder) { builder.append(html) }
  }

  companion object {
    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    @JvmStatic fun tag(tag: String) = Element(tag)
    @JvmStatic fun text(text: String): HtmlChunk = Html(escape(text))
    @JvmStatic fun raw(html: String): HtmlChunk = Html(html)
    @JvmStatic fun empty(): HtmlChunk = Html("")
    @JvmStatic fun br(): HtmlChunk = Html("<br/>")
    @JvmStatic fun li() = tag("li")
    @JvmStatic fun ul() = tag("ul")
  }
}
