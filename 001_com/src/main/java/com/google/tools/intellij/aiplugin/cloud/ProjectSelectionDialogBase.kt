package com.google.tools.intellij.aiplugin.cloud

import com.android.studio.ml.Authenticator
import com.google.cloud.tools.intellij.analytics.UsageTrackerBase
import com.google.cloud.tools.intellij.project.CloudProject
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.SmlIjBundle.message
import java.awt.BorderLayout
import java.awt.Color
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

/**
 * The chooser of the signed-in user's Cloud projects: a list, OK and Cancel; OK with no project chosen is refused
 * with a message. A user who is not signed in gets no chooser.
 */
abstract class ProjectSelectionDialogBase {
  abstract fun trackEvent(eventName: String, metadata: Map<String, String>): UsageTrackerBase.PingsAnalytics
  abstract fun isLoggedIn(): Boolean
  abstract fun getActiveUser(): Authenticator.UserInfo?

  /** Null when [choice] may be taken, else why not. */
  fun validate(choice: CloudProject?): String? = if (choice == null) message("aiplugin.cloud.project.none") else null

  /** Shows the chooser and gives the chosen project, or null when it is cancelled. */
  fun showAndGet(): CloudProject? {
    val user = getActiveUser()?.email?.takeIf { isLoggedIn() } ?: return null
    val model = DefaultListModel<CloudProject>().apply { AiPluginApi.getInstance().listCloudProjects(user).forEach(::addElement) }
    val list = JList(model).apply {
      selectionMode = ListSelectionModel.SINGLE_SELECTION
      setCellRenderer { _, p, _, selected, _ ->
        JLabel("${p.projectName} (${p.projectId})").apply { isOpaque = selected; background = Color(0x2F65CA); if (selected) foreground = Color.WHITE }
      }
    }
    val error = JLabel(" ").apply { foreground = Color(0xC62828) }
    var chosen: CloudProject? = null
    val dialog = JDialog(null as java.awt.Frame?, message("aiplugin.cloud.project.title"), true)
    val ok = JButton("OK").apply {
      addActionListener {
        val refusal = validate(list.selectedValue)
        if (refusal != null) error.text = refusal else { chosen = list.selectedValue; dialog.dispose() }
      }
    }
    val cancel = JButton("Cancel").apply { addActionListener { dialog.dispose() } }
    dialog.contentPane = JPanel(BorderLayout(8, 8)).apply {
      add(JScrollPane(list), BorderLayout.CENTER)
      add(JPanel(BorderLayout()).apply { add(error, BorderLayout.CENTER); add(JPanel().apply { add(ok); add(cancel) }, BorderLayout.EAST) }, BorderLayout.SOUTH)
    }
    dialog.setSize(460, 260)
    dialog.setLocationRelativeTo(null)
    trackEvent("cloud.project.selection.shown", emptyMap()).ping()
    dialog.isVisible = true
    chosen?.let { trackEvent("cloud.project.selected", mapOf("projectId" to it.projectId)).ping() }
    return chosen
  }
}
