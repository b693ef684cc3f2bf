// Stand-in for the IDE's usage-statistics consent: the user's choice, kept in the settings' properties as `sml.usageStatistics`
// (off until the user allows it) and set on the host's Settings > Data Sharing page. As the IDE does, the host hands it to the
// plug-in as the provider on `com.android.sml.analyticsOptInProvider`.
package com.android.sml.host

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.options.Configurable
import java.awt.FlowLayout
import javax.swing.JCheckBox
import javax.swing.JPanel

object UsageStatistics {
  private const val KEY = "sml.usageStatistics"
  private const val POINT = "com.android.sml.analyticsOptInProvider"

  var optedIn: Boolean
    get() = PropertiesComponent.getInstance().getBoolean(KEY)
    set(value) = PropertiesComponent.getInstance().setValue(KEY, value)

  /** Registers the consent on the plug-in's point (its interface is the plug-in's), and the settings page that sets it. */
  fun register(host: Host) {
    if (!host.app.extensionArea.hasExtensionPoint(POINT)) return
    val point = host.app.extensionArea.getExtensionPoint<Any>(POINT)
    val provider = java.lang.reflect.Proxy.newProxyInstance(host.loader, arrayOf(host.load(point.className))) { self, m, a ->
      when (m.name) {
        "getAnalyticsOptedIn" -> optedIn
        "equals" -> self === a?.get(0)
        "hashCode" -> System.identityHashCode(self)
        else -> "usage-statistics consent"
      }
    }
    point.registerExtension(provider, host.root)
    host.addPage("instance" to Page::class.java.name, "displayName" to "Data Sharing")
  }

  class Page : Configurable {
    private val box = JCheckBox("Send usage statistics")
    override fun getDisplayName() = "Data Sharing"
    override fun createComponent() = JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(box) }
    override fun isModified() = box.isSelected != optedIn
    override fun apply() { optedIn = box.isSelected }
    override fun reset() { box.isSelected = optedIn }
  }
}
