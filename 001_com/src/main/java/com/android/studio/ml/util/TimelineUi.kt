package com.android.studio.ml.util

import com.android.studio.ml.bot.ui.StudioBotUi
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.ui.JBFont
import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.awt.Insets
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.RGBImageFilter
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.JComponent
import javax.swing.text.html.StyleSheet
import kotlin.experimental.ExperimentalTypeInference
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

fun Component.preferredWidth() = preferredSize.width
fun Component.preferredHeight() = preferredSize.height
fun Component.minimumWidth() = minimumSize.width
fun Component.minimumHeight() = minimumSize.height

/** [f] of this component if it is there and visible, else 0. */
@OptIn(ExperimentalTypeInference::class)
@OverloadResolutionByLambdaReturnType
fun <T : Component> T?.ifIsVisible(f: (T) -> Int) = if (this != null && isVisible) f(this) else 0

/** [f] of this component if it is there and visible, else an empty size. */
@OptIn(ExperimentalTypeInference::class)
@OverloadResolutionByLambdaReturnType
@JvmName("ifIsVisibleSize")
fun <T : Component> T?.ifIsVisible(f: (T) -> Dimension) = if (this != null && isVisible) f(this) else Dimension()

/** Runs [action] each time the component is shown or hidden, until [disposable] is disposed. */
fun Component.whenVisibilityChanges(disposable: Disposable, action: () -> Unit) {
  val listener = object : ComponentAdapter() {
    override fun componentShown(e: ComponentEvent) = action()
    override fun componentHidden(e: ComponentEvent) = action()
  }
  addComponentListener(listener)
  Disposer.register(disposable) { removeComponentListener(listener) }
}

/** Paints every pixel in [color], keeping its transparency. */
class TintRGBImageFilter(private val color: Color) : RGBImageFilter() {
  override fun filterRGB(x: Int, y: Int, rgb: Int) = (rgb and 0xff000000.toInt()) or (color.rgb and 0xffffff)
}

val Insets.horizontal: Int @JvmName("horizontalOf") get() = left + right
val Insets.vertical: Int @JvmName("verticalOf") get() = top + bottom

/** Runs [action] on each click on [component], until [disposable], if any, is disposed. */
fun onAction(component: Component, disposable: Disposable? = null, action: (MouseEvent) -> Unit) {
  val listener = object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = action(e) }
  component.addMouseListener(listener)
  disposable?.let { Disposer.register(it) { component.removeMouseListener(listener) } }
}

fun Component.onAction(action: (MouseEvent) -> Unit) = onAction(this, null, action)

/** Keeps with [component] what the UI inspector shows of it. */
fun registerUiInspectorInfoProvider(component: JComponent, provider: () -> Map<String, Any?>) =
  component.putClientProperty("UiInspectorInfoProvider", provider)

/** A mouse listener whose events are all ignored unless overridden. */
interface SimpleMouseListener : MouseListener {
  override fun mouseClicked(e: MouseEvent) {}
  override fun mousePressed(e: MouseEvent) {}
  override fun mouseReleased(e: MouseEvent) {}
  override fun mouseEntered(e: MouseEvent) {}
  override fun mouseExited(e: MouseEvent) {}
}

/** [image] for the clipboard. */
class ImageTransferable(private val image: Image) : Transferable {
  override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
  override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
  override fun getTransferData(flavor: DataFlavor): Any = if (isDataFlavorSupported(flavor)) image else throw UnsupportedFlavorException(flavor)
}

private const val SPACING_STYLE = "p { margin-top: 8px; margin-bottom: 0 } ul, ol { margin-top: 4px; margin-bottom: 0 } li { margin-top: 2px }"

private fun Color.toHtml() = String.format("#%06x", rgb and 0xffffff)

/** The style of the timeline's HTML: text in [font] and [foreground], code in a monospaced font, links in the link colour. */
fun createTimelineCss(foreground: Color = StudioBotUi.Colors.Timeline.Chunk.foreground(), font: Font = JBFont.label()) = StyleSheet().apply {
  addRule("body { font-family: '${font.family}'; font-size: ${font.size}pt; color: ${foreground.toHtml()} }")
  addRule(SPACING_STYLE)
  addRule("code, pre { font-family: monospace }")
  addRule("a { color: ${JBColor.namedColor("Link.activeForeground", JBColor(Color(0x2470B3), Color(0x589DF6))).toHtml()} }")
}

/** Adds the spacing of paragraphs and lists to the head of [document]. */
fun addParagraphStyleToHead(document: Document) {
  document.head().appendElement("style").appendText(SPACING_STYLE)
}

/** [html] with the spacing of paragraphs and lists in its head. */
fun injectSpacingStylesInHead(html: String): String = Jsoup.parse(html).also(::addParagraphStyleToHead).outerHtml()

/** [html] whose first paragraph has no top margin, so the text starts at the top. */
fun removeFirstParagraphTopMargin(html: String): String =
  Jsoup.parse(html).apply { body().selectFirst("p")?.attr("style", "margin-top: 0") }.outerHtml()

@JvmName("removeFirstParagraphTopMarginOf")
fun String.removeFirstParagraphTopMargin() = removeFirstParagraphTopMargin(this)
