// The host's File > New Project window, a stand-in for the IDE's new-project wizard: its first step lists the project templates
// and the entries registered on ChooseAndroidProjectEntry.EP_NAME (with the chosen entry's details beside them), then a name and
// a folder. Finish asks the chosen entry's onProceeding, renders the template it set (a chosen template itself, else No Activity)
// into <folder>/<name>, opens that project in this window, and, where the entry left a prompt, hands it and its images to the
// plug-in through GeminiPluginApi.onNewProjectCreated.
package com.android.sml.host

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.project.ProjectEntryListCell
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.intellij.mock.MockProject
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridLayout
import java.io.File
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

private val templateIcon = IntelliJIconKey("/studio/studiobot/template.svg", "/studio/studiobot/template.svg", Template::class.java)

/** Shows the wizard over [frame] for [project], whose folder becomes the new project's once it is created. */
fun newProjectWizard(frame: JFrame, project: MockProject) {
  val dialog = JDialog(frame, "New Project", true)
  val model = NewProjectModel()
  val entries = ChooseAndroidProjectEntry.EP_NAME.extensionList
  val chosen = mutableStateOf<Any>(TemplateResolver.getAllTemplates().first())
  val name = JTextField("MyApplication")
  val location = JTextField(File(project.basePath ?: System.getProperty("user.home")).parent)
  fun choose(choice: Any) {
    chosen.value = choice
    (choice as? ChooseAndroidProjectEntry)?.onShowing(model)
  }
  fun finish() = safe("new project") {
    val folder = File(location.text.trim(), name.text.trim())
    if (folder.exists() && !folder.list().isNullOrEmpty()) return@safe JOptionPane.showMessageDialog(dialog, "$folder is not empty.")
    val entry = chosen.value as? ChooseAndroidProjectEntry
    val moduleModel = NewProjectModuleModel()
    entry?.onProceeding(moduleModel, model)
    // The wizard has a single step with Finish where the IDE's first step shows Next, and it has
    // no configure step for language, minimum SDK or package. The package comes from the typed
    // name, lowercased and cut to letters and digits, so "My App 2" gives com.example.myapp2 and a
    // name with none of these gives com.example.app.
    val template = entry?.let { moduleModel.newRenderTemplate.valueOrNull ?: Template.NoActivity } ?: chosen.value as Template
    template.render(folder.toPath(), name.text.trim(), "com.example." + name.text.lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "app" })
    dialog.dispose()
    project.setBaseDir(LocalFileSystem.getInstance().refreshAndFindFileByPath(folder.path))
    frame.title = "Gemini host - ${folder.name}"
    log("project created: $folder (${template.name})")
    val prompt = if (entry != null) model.prompt.get() else ""
    if (prompt.isNotEmpty()) GeminiPluginApi.getInstance().onNewProjectCreated(project, prompt, model.imageAttachments.get())
  }
  val fields = JPanel(GridLayout(2, 3, 4, 4)).apply {
    add(JLabel("Name")); add(name); add(JLabel())
    add(JLabel("Save location")); add(location)
    add(JButton("Browse…").apply { addActionListener {
      val c = JFileChooser(location.text).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
      if (c.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) location.text = c.selectedFile.path
    } })
  }
  dialog.contentPane.add(JewelComposePanel { Step(entries, chosen.value, ::choose, { dialog.dispose() }, ::finish) }, BorderLayout.CENTER)
  dialog.contentPane.add(fields, BorderLayout.SOUTH)
  dialog.size = Dimension(960, 600)
  dialog.setLocationRelativeTo(frame)
  dialog.isVisible = true
}

@Composable
private fun Step(entries: List<ChooseAndroidProjectEntry>, chosen: Any, choose: (Any) -> Unit, cancel: () -> Unit, finish: () -> Unit) {
  Column(Modifier.fillMaxSize().padding(8.dp)) {
    Row(Modifier.weight(1f)) {
      Column(Modifier.width(280.dp).fillMaxHeight()) {
        for (template in TemplateResolver.getAllTemplates()) Box(Modifier.clickable { choose(template) }) {
          ProjectEntryListCell(template.name, templateIcon, chosen == template, true)
        }
        for (entry in entries) Box(Modifier.clickable { choose(entry) }) { entry.AndroidProjectListEntry(chosen == entry, true) }
      }
      Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
        if (chosen is ChooseAndroidProjectEntry) chosen.AndroidProjectEntryDetails() else Text("A project from the template ${(chosen as Template).name}")
      }
    }
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      OutlinedButton(cancel) { Text("Cancel") }
      DefaultButton(finish, enabled = (chosen as? ChooseAndroidProjectEntry)?.canGoForward?.value ?: true) { Text("Finish") }
    }
  }
}
