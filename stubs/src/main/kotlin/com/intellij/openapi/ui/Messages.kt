// Stand-in for the host's message dialogs (Messages with its choice of a value, MessageDialogBuilder, DoNotAskOption) as option panes over the active window.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JOptionPane

private fun activeWindow() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  @JvmStatic fun getCancelButton() = "Cancel"
  @JvmStatic fun showInfoMessage(project: Project?, message: String, title: String) =
    JOptionPane.showMessageDialog(activeWindow(), message, title, JOptionPane.INFORMATION_MESSAGE)
  @JvmStatic fun showErrorDialog(message: String, title: String) =
    JOptionPane.showMessageDialog(activeWindow(), message, title, JOptionPane.ERROR_MESSAGE)

  /** The index of the chosen value, or -1 when the dialog is cancelled. */
  @JvmStatic fun showChooseDialog(project: Project?, message: String, title: String, icon: Icon?, values: Array<String>, initialValue: String?): Int =
    values.indexOf(JOptionPane.showInputDialog(activeWindow(), message, title, JOptionPane.QUESTION_MESSAGE, icon, values, initialValue))

  /** The index of the chosen option, or -1 when the dialog is closed. */
  @JvmStatic fun showIdeaMessageDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?, doNotAskOption: DoNotAskOption?): Int {
    val box = doNotAskOption?.let { JCheckBox(it.getDoNotShowMessage()) }
    val content: Any = if (box == null) message else arrayOf(message, box)
    val result = JOptionPane.showOptionDialog(activeWindow(), content, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, icon, options, options.getOrNull(defaultOptionIndex))
    if (box != null) doNotAskOption.rememberChoice(box.isSelected, result)
    return result
  }
}

/** A "do not ask again" check box under a message. */
interface DoNotAskOption {
  fun rememberChoice(isSelected: Boolean, exitCode: Int)
  fun getDoNotShowMessage(): String?

  abstract class Adapter : DoNotAskOption
}

/** A two-button question; [ask] is true for the first button. */
class MessageDialogBuilder private constructor(private val title: String, private val message: String, private var yes: String, private var no: String) {
  private var icon: Icon? = null
  private var doNotAsk: DoNotAskOption? = null

  fun yesText(text: String) = apply { yes = text }
  fun noText(text: String) = apply { no = text }
  fun icon(icon: Icon?) = apply { this.icon = icon }
  fun doNotAsk(option: DoNotAskOption?) = apply { doNotAsk = option }
  fun ask(project: Project?): Boolean =
    Messages.showIdeaMessageDialog(project, message, title, arrayOf(yes, no), 0, icon ?: javax.swing.UIManager.getIcon("OptionPane.questionIcon"), doNotAsk) == 0

  companion object {
    @JvmStatic fun yesNo(title: String, message: String) = MessageDialogBuilder(title, message, "Yes", "No")
    @JvmStatic fun okCancel(title: String, message: String) = MessageDialogBuilder(title, message, "OK", "Cancel")
  }
}
