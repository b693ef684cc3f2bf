// Stand-in for the host's project conversion: when a project opens, each converter registered on
// `com.intellij.project.converterProvider` gets the run configurations of the project's `.idea/workspace.xml`, and
// what a converter changes is written back to that file.
package com.intellij.conversion

import com.intellij.openapi.application.ApplicationManager
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

abstract class ConverterProvider protected constructor(val id: String) {
  abstract fun getConversionDescription(): String
  abstract fun createConverter(context: ConversionContext): ProjectConverter

  companion object {
    const val EP_NAME = "com.intellij.project.converterProvider"

    /** Runs every registered converter over the project in [projectDir]; gives the descriptions of those that changed it. */
    @JvmStatic fun convert(projectDir: File): List<String> {
      val area = ApplicationManager.getApplication().extensionArea
      if (!area.hasExtensionPoint(EP_NAME)) return emptyList()
      val context = ConversionContext(projectDir)
      return area.getExtensionPoint<ConverterProvider>(EP_NAME).extensionList.filter { provider ->
        val processor = provider.createConverter(context).createRunConfigurationsConverter() ?: return@filter false
        val settings = context.runManagerSettings ?: return@filter false
        processor.isConversionNeeded(settings).also { if (it) { processor.process(settings); context.save() } }
      }.map { it.getConversionDescription() }
    }
  }
}

class ConversionContext(val projectBaseDir: File) {
  private val workspace = File(projectBaseDir, ".idea/workspace.xml")
  private val document = workspace.takeIf { it.isFile }?.let { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }

  /** The `RunManager` component's configurations, if the project has a workspace file. */
  val runManagerSettings: RunManagerSettings? = document?.documentElement?.let { root ->
    val runManager = root.children("component").firstOrNull { it.getAttribute("name") == "RunManager" } ?: return@let null
    object : RunManagerSettings {
      override val runConfigurations get() = runManager.children("configuration")
    }
  }

  fun save() { document?.let { TransformerFactory.newInstance().newTransformer().transform(DOMSource(it), StreamResult(workspace)) } }

  private fun Element.children(tag: String) = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }
}

interface RunManagerSettings {
  /** The configuration elements; one removed from its parent is removed from the file. */
  val runConfigurations: List<Element>
}

abstract class ConversionProcessor<Settings> {
  abstract fun isConversionNeeded(settings: Settings): Boolean
  abstract fun process(settings: Settings)
}

abstract class ProjectConverter {
  open fun createRunConfigurationsConverter(): ConversionProcessor<RunManagerSettings>? = null
}
