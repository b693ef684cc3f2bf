// The host's commit dialog: the changed files of the project's Git root, a message field with the Vcs.MessageActionGroup actions
// beside it, and Commit, which commits them with git.
package com.android.sml.host

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.commit.CommitWorkflowUi
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.io.File
import javax.swing.*

/** The changes of the Git repository at [root]: what `git status` lists, each against its committed content. */
class GitChanges(private val root: File) {
  /** Runs git in the repository and gives its output. */
  fun git(vararg args: String): String {
    val p = ProcessBuilder(listOf("git", "-C", root.path) + args).redirectErrorStream(false).start()
    val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
    check(p.waitFor() == 0) { "git ${args.joinToString(" ")} failed: ${p.errorStream.readBytes().toString(Charsets.UTF_8)}" }
    return out
  }

  private fun path(name: String) = FilePath(File(root, name).path)

  private fun committed(name: String) = object : ContentRevision {
    override val file = path(name)
    override val content: String? get() = git("show", "HEAD:$name")
  }

  /** Each entry of `git status`: its path, and whether git does not track it yet. */
  private val entries get() = git("status", "--porcelain", "-z", "--untracked-files=all").split('\u0000').filter { it.length > 3 }
    .map { it.substring(3) to it.startsWith("??") }

  val changes: List<Change> get() = entries.filter { !it.second }.map { (name, _) ->
    val onDisk = File(root, name).exists()
    val before = if (runCatching { git("cat-file", "-e", "HEAD:$name") }.isSuccess) committed(name) else null
    Change(before, if (onDisk) CurrentContentRevision(path(name)) else null)
  }

  val unversioned: List<FilePath> get() = entries.filter { it.second }.map { path(it.first) }
}

/** Opens the commit dialog of [project]'s Git root, whose actions run with the host's [context] and the dialog's workflow. */
fun commitDialog(owner: Component, project: Project, actions: Host.Actions, context: DataContext) {
  // Only the first versioned root is read, and it is read as a Git repository, whereas the IDE's
  // commit view gathers changes from every root under version control.
  val root = ProjectLevelVcsManager.getInstance(project).allVersionedRoots.firstOrNull()
    ?: return JOptionPane.showMessageDialog(owner, "The project is in no Git repository.", "Commit", JOptionPane.INFORMATION_MESSAGE)
  val git = GitChanges(File(root.path))
  val changes = git.changes
  val unversioned = git.unversioned
  val message = JTextArea(6, 60).apply { lineWrap = true; wrapStyleWord = true }
  val workflow = object : CommitWorkflowUi {
    override val commitMessageUi = object : CommitMessageUi {
      override var text: String
        get() = message.text
        set(value) { message.text = value }
    }
    // Every change and unversioned file counts as included, and the dialog offers no way to leave
    // one out, unlike the IDE's commit view with its per-file checkboxes.
    override val includedChanges = changes
    override val includedUnversionedFiles = unversioned
  }
  val dialogContext = DataContext { if (it == VcsDataKeys.COMMIT_WORKFLOW_UI.name) workflow else context.getData(it) }
  val group = actions.getAction("Vcs.MessageActionGroup") as? ActionGroup
  val buttons = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
  for (a in group?.getChildren(null).orEmpty()) safe("commit message action") {
    val e = AnActionEvent.createEvent(a, dialogContext, null, "CommitMessage", ActionUiKind.TOOLBAR, null).also { a.update(it) }
    if (e.presentation.isVisible) buttons.add(JButton(e.presentation.text).apply {
      isEnabled = e.presentation.isEnabled
      addActionListener { safe("commit message action") { actions.told(a, e) { a.actionPerformed(e) } } }
    })
  }
  val files = (changes.mapNotNull { (it.afterRevision ?: it.beforeRevision)?.file?.path } + unversioned.map { it.path + " (new)" })
    .map { it.removePrefix(root.path + "/") }
  val panel = JPanel(BorderLayout(8, 8)).apply {
    add(JScrollPane(JList(files.toTypedArray())).apply { preferredSize = Dimension(560, 160) }, BorderLayout.NORTH)
    add(JScrollPane(message), BorderLayout.CENTER)
    add(buttons, BorderLayout.EAST)
  }
  val commit = JOptionPane.showOptionDialog(owner, panel, "Commit", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
    arrayOf("Commit", "Cancel"), "Commit") == 0
  if (commit && files.isNotEmpty() && message.text.isNotBlank()) safe("commit") {
    git.git("add", "-A", "--", *unversioned.map { it.path }.toTypedArray(), *changes.mapNotNull { (it.afterRevision ?: it.beforeRevision)?.file?.path }.toTypedArray())
    log(git.git("commit", "-m", message.text).trim())
  }
}
