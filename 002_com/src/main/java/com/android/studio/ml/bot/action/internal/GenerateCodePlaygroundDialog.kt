/*
 * Lays out the request area above a read-only answer area, with a Generate button below them. Each
 * click launches generate on a scope made from the dialog's disposable. The prompt holds the
 * request text as one user message. The model is asked for Kotlin code, and the code parts it
 * returns are joined into the answer.
 */
package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The internal code playground: a request in natural language goes to the active model as a code request, and its answer shows below. */
class GenerateCodePlaygroundDialog(private val project: Project) : DialogWrapper(project) {
  internal val request = JTextArea(4, 60)
  /**
   * Read-only, because generate is the only writer of the model's answer here.
   */
  internal val answer = JTextArea(16, 60).apply { isEditable = false }

  init {
    title = SmlBundle.message("sml.studiobot.internal.showGenerateDialog.text")
    // Non-modal, so the user can keep working in the IDE while the dialog stays open.
    isModal = false
    // DialogWrapper's init builds the panel through createCenterPanel, so it runs after the title
    // and modality are set.
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel(BorderLayout()).apply {
    add(JSplitPane(JSplitPane.VERTICAL_SPLIT, JScrollPane(request), JScrollPane(answer)), BorderLayout.CENTER)
    add(JButton("Generate").apply { addActionListener { generate() } }, BorderLayout.SOUTH)
  }

  /** Sends the request to the model and shows the code it answers. */
  internal fun generate(): Job = disposable.createCoroutineScope().launch {
    val prompt = buildPrompt(project) { userMessage { text(request.text, emptyList()) } }
    // Parts are joined with newlines. An empty list of parts gives an empty string, which clears
    // the answer area.
    val code = StudioBot.getInstance().model(project).generateCode(prompt, MimeType.KOTLIN, GenerationConfig()).joinToString("\n") { it.text }
    // Swing components are changed only on the EDT, so the answer is set there whatever thread ran
    // the request.
    withContext(Dispatchers.EDT) { answer.text = code }
  }
}
