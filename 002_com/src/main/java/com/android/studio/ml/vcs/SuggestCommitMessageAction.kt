/*
 * Builds a text diff of the changes included in the commit dialog, sends it to the Gemini model as
 * a prompt, and writes the reply into the commit message field. `update` decides whether the
 * action is shown and enabled. `actionPerformed` gathers the included changes and unversioned
 * files, drops files excluded by the AI exclude service, and passes the rest to `sendRequest`.
 * `sendRequest` runs in the project scope from `getSafeCoroutineScope`, so disposing the project
 * cancels the request. It builds the diff under a smart read action, joins the model's text
 * chunks, and sets the message on the EDT.
 */
package com.android.studio.ml.vcs

import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.concurrency.launchWithProgress
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.diff.impl.patch.BinaryFilePatch
import com.intellij.openapi.diff.impl.patch.UnifiedDiffWriter
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.changes.patch.BlobIndexUtil
import com.intellij.openapi.vcs.changes.patch.CreatePatchCommitExecutor
import com.intellij.openapi.vcs.changes.patch.GitPatchWriter
import com.intellij.openapi.vcs.changes.patch.PatchWriter
import com.intellij.vcs.commit.CommitMessageUi
import java.io.IOException
import java.io.StringWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.withContext

/**
 * Produces a git-style index line, for example hashes "a" and "b" give "index a..b".
 */
internal fun getIndexHeader(beforeHash: String, afterHash: String): String {
  return "index ${beforeHash}..${afterHash}"
}

/**
 * Null content, meaning the file is absent on that side of the change, maps to the not-committed
 * hash; otherwise the bytes are hashed with SHA-1.
 */
internal fun ByteArray?.getSha1() =
  if (this@getSha1 == null) BlobIndexUtil.NOT_COMMITTED_HASH
  else BlobIndexUtil.getSha1(this@getSha1)

/**
 * If the "StudioBot" group is not registered, the null-propagating chain drops the notification
 * without error.
 */
internal fun notify(project: Project, content: String, notificationType: NotificationType) {
  NotificationGroup.findRegisteredGroup("StudioBot")
    ?.createNotification(content, notificationType)
    ?.notify(project)
}

/** Return the coroutine scope cancelled by the time the Project is disposed. */
internal fun Project.getSafeCoroutineScope(): CoroutineScope = getService(ProjectCoroutineScope::class.java)
  ?.scope ?: throw serviceNotFoundError(this, ProjectCoroutineScope::class.java)

/**
 * An action to generate a commit message from the contents of the commit's diff using gemini
 * in-lined with the commit UI.
 */
class SuggestCommitMessageAction : AnAction() {
  // Runs on the EDT because `update` reads commit workflow UI data from the event.
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  override fun update(event: AnActionEvent) {
    val project = event.project
    // A missing project or a disabled flag hides the action entirely; in every other case it stays
    // visible, and only its enabled state varies.
    if (project == null || !StudioFlags.COMMIT_MESSAGE_SUGGESTION.get()) {
      event.presentation.isEnabledAndVisible = false
      return
    }
    val studioBot = StudioBot.getInstance()
    val geminiContextEnabled = studioBot.isContextAllowed(project)
    // Enabled only when context sharing is allowed, a commit workflow UI is present, and at least
    // one change or unversioned file is included.
    event.presentation.isEnabled = geminiContextEnabled &&
                                   event.project != null &&
                                   event.getData(VcsDataKeys.COMMIT_WORKFLOW_UI) != null &&
                                   getUnfilteredChanges(event).isNotEmpty()
    // While context sharing is off, the label says why the action is disabled.
    event.presentation.text =
      if (geminiContextEnabled) getTemplateText() else getTemplateText() + " (requires Gemini context to be enabled)"
  }

  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    val commitWorkflowUi = event.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)
    if (commitWorkflowUi == null) {
      return
    }
    val commitMessageUi = commitWorkflowUi.commitMessageUi ?: return

    // unfilteredChanges is filtered further down. Early return is just to save computation.
    val unfilteredChanges = getUnfilteredChanges(event)
    if (unfilteredChanges.isEmpty()) return
    val studioBot = StudioBot.getInstance()
    // Checked again here because the setting can change between `update` and the click.
    if (!studioBot.isContextAllowed(project)) {
      notify(
        project,
        "Gemini context is not enabled",
        NotificationType.WARNING
      )
      return
    }
    // A change whose `virtualFile` is null is kept, since no file exists to check against the
    // exclusion rules.
    val changes = unfilteredChanges.filter {
      val file = it.virtualFile
      if (file == null) {
        true
      } else {
        !studioBot.aiExcludeService().isFileExcluded(project, file)
      }
    }
    // An empty list here means at least one change existed, but every one of them was excluded.
    if (changes.isEmpty()) {
      notify(project, "All selected files were excluded by .aifilter file.", NotificationType.WARNING)
      return
    }
    sendRequest(changes, project, commitMessageUi)
  }

  // Unversioned files become changes with a null before-revision and the current content as the
  // after-revision, so the diff treats them as additions.
  private fun getUnfilteredChanges(event: AnActionEvent): List<Change> {
    val commitWorkflowUi = event.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)
    val changes: List<Change> = commitWorkflowUi?.includedChanges ?: emptyList()
    val unversioned: List<FilePath> = commitWorkflowUi?.includedUnversionedFiles ?: emptyList()
    val unversionedChanges: List<Change> = unversioned.map { Change(null, CurrentContentRevision(it)) }
    return changes + unversionedChanges
  }

  private fun sendRequest(changes: List<Change>, project: Project, commitMessageUi: CommitMessageUi) {
    // Shows a cancellable background progress entry while the request runs.
    val progressIndicator = BackgroundableProcessIndicator(project, "Generating commit message", "", "", true)
    // Work runs on a worker thread inside the project scope, so closing the project cancels it.
    launchWithProgress(project.getSafeCoroutineScope(), progressIndicator, AndroidDispatchers.workerThread) {
      val diffContents = buildChangeDiff(changes = changes, project = project)
      // An empty diff comes from having no patches, or from `buildChangeDiff` catching an
      // IOException or VcsException.
      if (diffContents.isEmpty()) {
        notify(project, "No changes were made that can be detected.", NotificationType.WARNING)
        return@launchWithProgress
      }
      val promptBuilder =
        PromptBuilderImpl(project).apply {
          systemMessage {
            text(
              """
                        You are an engineer with over 20 years of experience in Java and Kotlin development.
                        You are a master of Android app development.
                        Summarize the following diff into a concise Git commit message.
                        Focus on specific changes.
                        Limit to one option.
                        The first line in the commit message should be a short summary of the change, limited to 60 characters in length.
                        The rest of the commit message may include additional details, if they include important information not included in the summary.
                        There should be blank line between the summary and the rest of the commit message.""".trimIndent(), emptyList()
            )
          }
          userMessage { text(diffContents, emptyList()) }
        }
      val prompt = promptBuilder.build()
      // If any prompt chunk references files while context sharing is disallowed, `check` throws
      // IllegalStateException instead of sending the prompt.
      val anyFilesUsed = prompt.messages.any { it.chunks.any { it.filesUsed.isNotEmpty() } }
      check(!anyFilesUsed || StudioBot.getInstance().isContextAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
      try {
        // Non-text content is dropped, and text chunks are joined by newlines; for example, chunks
        // "Fix" and "crash" become "Fix\ncrash".
        val response =
          StudioBot.getInstance()
            .model(project)
            .generateContent(prompt)
            .filterIsInstance<Content.TextContent>()
            .fold(StringBuilder()) { buf, content ->
              if (buf.isNotEmpty()) buf.append('\n')
              buf.append(content.text)
            }
            .toString()
        // The commit message field is UI state, so the write switches to the EDT.
        withContext(Dispatchers.EDT) { commitMessageUi.text = response }
      } catch (e: NoSuchElementException) {
        // The user is notified when the model did not respond.
        notify(project, "The model did not respond.", NotificationType.WARNING)
      }
    }
  }

  // `smartReadAction` waits until indexing is done and then runs the block under a read lock, so
  // the patches are built from a consistent project state.
  private suspend fun buildChangeDiff(changes: List<Change>, project: Project): String =
    smartReadAction(project) {
      val commitContext = CommitContext()
      try {
        // Patch paths are written relative to this base directory.
        val baseDir = PatchWriter.calculateBaseDirForWritingPatch(project, changes)
        val patches = CreatePatchCommitExecutor.DefaultPatchBuilder(project).buildPatches(baseDir, changes, false, false)
        val writer = StringWriter()
        // Uses "\n" as the line separator, so the prompt text does not depend on the platform.
        UnifiedDiffWriter.write(project, baseDir, patches, writer, "\n", commitContext, null)
        // Binary patches also get a git header and an index line with before and after hashes, so
        // binary files appear in the diff as changed.
        for (patch in patches.filterIsInstance<BinaryFilePatch>()) {
          GitPatchWriter.writeGitHeader(writer, baseDir, patch, "\n")
          writer.write(getIndexHeader(patch.beforeContent.getSha1(), patch.afterContent.getSha1()))
          writer.write("\n")
        }
        // Any IOException or VcsException below yields an empty string, which `sendRequest`
        // reports as no detectable changes.
        writer.toString()
      } catch (ex: IOException) {
        ""
      } catch (ex: VcsException) {
        ""
      }
    }
}
