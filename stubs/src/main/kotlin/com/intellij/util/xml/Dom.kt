// Stand-in for the host's XML DOM API: DomElement proxies over the tags of an XML file's document, read and written through the JDK's DOM.
package com.intellij.util.xml

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlFile
import java.io.StringWriter
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element
import org.w3c.dom.Text
import com.intellij.openapi.editor.Document as TextDocument

interface DomElement {
  /** Removes the element's tag (or attribute) from the file. */
  fun undefine()
}

interface GenericAttributeValue<T> : DomElement {
  var value: T?
}

/** The getter's list holds the sub-tags of this name. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class SubTagList(val value: String)

/** Files whose root tag is [rootTagName] get a DOM of [rootElementClass] when [isMyFile] says so; registered as `dom.fileMetaData`. */
open class DomFileDescription<T>(val rootElementClass: Class<T>, val rootTagName: String) {
  open fun isMyFile(file: XmlFile, module: Module?): Boolean = true
}

class DomFileElement<T>(val rootElement: T)

class DomManager private constructor() {
  fun <T : DomElement> getFileElement(file: XmlFile, aClass: Class<T>): DomFileElement<T>? {
    val doc = file.viewProvider.document ?: return null
    val root = parse(doc)?.documentElement ?: return null
    // isMyFile always gets a null module here, where the IDE passes the module the file belongs
    // to.
    val d = EP.extensionList.firstOrNull { it.rootElementClass == aClass && it.rootTagName == root.tagName && it.isMyFile(file, null) }
    return d?.let { DomFileElement(aClass.cast(proxy(aClass, Tag(doc, null, root.tagName, 0)))) }
  }

  companion object {
    val EP = ExtensionPointName<DomFileDescription<*>>("com.intellij.dom.fileMetaData")
    /**
     * Each call gives a new manager and ignores the project, unlike the IDE, where DomManager is a
     * project service.
     */
    @JvmStatic fun getDomManager(project: Project) = DomManager()
  }
}

private fun parse(doc: TextDocument) =
  runCatching { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(doc.text.byteInputStream()) }.getOrNull()

/** Writes the DOM's root element back over the document's root element, keeping the text before and after it. */
private fun write(doc: TextDocument, dom: org.w3c.dom.Document) {
  val text = doc.text
  val name = dom.documentElement.tagName
  val start = Regex("<$name[\\s/>]").find(text)?.range?.first ?: 0
  val out = StringWriter()
  TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes") }
    .transform(DOMSource(dom.documentElement), StreamResult(out))
  // Every write rewrites the root element's whole text from the JDK transformer's output, where
  // the IDE's DOM changes only the affected tags of the file's PSI.
  doc.setText(text.substring(0, start) + out + text.substring(text.trimEnd().length))
}

/** The [index]th sub-tag named [name] of [parent]'s tag (the root tag when [parent] is null). */
private class Tag(val doc: TextDocument, val parent: Tag?, val name: String, val index: Int) {
  fun find(dom: org.w3c.dom.Document): Element? =
    if (parent == null) dom.documentElement.takeIf { it.tagName == name } else parent.find(dom)?.let { kids(it).getOrNull(index) }

  fun kids(e: Element, n: String = name) = (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == n }

  /** Finds the tag, creating it and its parents when missing. */
  fun make(dom: org.w3c.dom.Document): Element = find(dom) ?: parent!!.make(dom).let { p -> insert(p, kids(p).size) }

  /** A new tag at [at] among [parent]'s sub-tags of this name, indented like its neighbours. */
  fun insert(p: Element, at: Int): Element {
    val dom = p.ownerDocument
    val e = dom.createElement(name)
    val same = kids(p)
    val ws = (same.lastOrNull()?.previousSibling as? Text)?.data?.takeIf { it.isBlank() }
    if (at < same.size) {
      p.insertBefore(e, same[at])
      ws?.let { p.insertBefore(dom.createTextNode(it), same[at]) }
    } else {
      val after = same.lastOrNull()?.nextSibling
      ws?.let { p.insertBefore(dom.createTextNode(it), after) }
      p.insertBefore(e, after)
    }
    return e
  }

  fun <R> edit(f: (org.w3c.dom.Document) -> R): R {
    val dom = parse(doc) ?: error("not XML: ${doc.text.take(40)}")
    return f(dom).also { write(doc, dom) }
  }

  fun read(): Element? = parse(doc)?.let(::find)
}

private fun elementType(m: Method) = ((m.genericReturnType as ParameterizedType).actualTypeArguments[0]) as Class<*>

private fun proxy(type: Class<*>, tag: Tag): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
  val n = m.name
  when {
    n == "toString" -> tag.read()?.textContent ?: ""
    n == "hashCode" -> System.identityHashCode(self)
    n == "equals" -> self === args[0]
    n == "undefine" -> tag.edit { dom -> tag.find(dom)?.let { e -> (e.previousSibling as? Text)?.takeIf { it.data.isBlank() }?.let { e.parentNode.removeChild(it) }; e.parentNode.removeChild(e) } }
    n == "getValue" -> tag.read()?.textContent
    n == "setValue" -> tag.edit { dom -> tag.make(dom).textContent = args[0] as String? }
    n.startsWith("add") -> {
      val list = type.methods.firstOrNull { it.isAnnotationPresent(SubTagList::class.java) && elementType(it) == m.returnType }
      val name = list?.getAnnotation(SubTagList::class.java)?.value ?: n.removePrefix("add").replaceFirstChar { it.lowercase() }
      val at = args?.firstOrNull() as Int?
      val index = tag.edit { dom -> Tag(tag.doc, tag, name, 0).let { t -> val p = tag.make(dom); t.insert(p, at ?: t.kids(p).size); at ?: (t.kids(p).size - 1) } }
      proxy(m.returnType, Tag(tag.doc, tag, name, index))
    }
    m.isAnnotationPresent(SubTagList::class.java) -> {
      val name = m.getAnnotation(SubTagList::class.java).value
      val count = tag.read()?.let { tag.kids(it, name).size } ?: 0
      List(count) { proxy(elementType(m), Tag(tag.doc, tag, name, it)) }
    }
    n.startsWith("get") -> {
      // The tag or attribute name is the getter's name with its first letter lowercased, so
      // getFooBar gives fooBar, where the IDE's default naming splits it with hyphens, as foo-bar.
      val name = n.removePrefix("get").replaceFirstChar { it.lowercase() }
      if (GenericAttributeValue::class.java.isAssignableFrom(m.returnType)) attribute(tag, name) else proxy(m.returnType, Tag(tag.doc, tag, name, 0))
    }
    else -> error("no DOM member $n")
  }
}

private fun attribute(tag: Tag, name: String): GenericAttributeValue<String> = object : GenericAttributeValue<String> {
  override var value: String?
    get() = tag.read()?.takeIf { it.hasAttribute(name) }?.getAttribute(name)
    set(v) = tag.edit { dom -> tag.make(dom).let { if (v == null) it.removeAttribute(name) else it.setAttribute(name, v) } }
  override fun undefine() { value = null }
  override fun toString() = value ?: ""
}
