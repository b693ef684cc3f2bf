package com.android.tools.ndk.run

import com.intellij.conversion.ConversionProcessor
import com.intellij.conversion.ProjectConverter
import com.intellij.conversion.RunManagerSettings
import org.w3c.dom.Element

/** Removes the run configurations that debug with the Java-aware C++ debugger, which is no longer offered. */
class JavaAwareConfigRemovalConverter : ProjectConverter() {
  override fun createRunConfigurationsConverter() = object : ConversionProcessor<RunManagerSettings>() {
    override fun isConversionNeeded(settings: RunManagerSettings) = settings.runConfigurations.any(::isJavaAware)
    override fun process(settings: RunManagerSettings) { settings.runConfigurations.filter(::isJavaAware).forEach { it.parentNode.removeChild(it) } }
  }

  private fun isJavaAware(configuration: Element) = configuration.getElementsByTagName("option").let { options ->
    (0 until options.length).map { options.item(it) as Element }.any { it.getAttribute("name") == "DEBUGGER_TYPE" && it.getAttribute("value") == JAVA_AWARE }
  }

  companion object {
    /** The debugger type that a Java-aware configuration names. */
    const val JAVA_AWARE = "JavaAware"
  }
}
