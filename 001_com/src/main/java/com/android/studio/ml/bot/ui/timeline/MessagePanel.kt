/*
 * Renders one chat message in the timeline as a Swing panel. `display` sets the avatar, passes
 * each of the message's chunks to `appendMessageChunk`, and shows the image attachments of a user
 * question. Chunk panels stack in `mainChunks` above a progress spinner that always stays last. A
 * run of text chunks merges into one text panel, and citation chunks go to the citations panel
 * instead. The `chunks` list records every chunk received, including verified and citation chunks,
 * in order; copying, the citation lookup and the prompt library all read from it.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.Attachment as BotAttachment
import com.android.studio.ml.bot.Message
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.clipboard.TransferableCreator
import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.templates.settings.PromptTemplatesConfigurable
import com.android.studio.ml.util.revalidateAndRepaint
import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.Disposable
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import icons.SmlIcons
import java.awt.FlowLayout
import javax.swing.JPanel
import javax.swing.JToggleButton
import kotlinx.coroutines.CoroutineScope

/** One message of the timeline: its avatar, then its chunks, the question's images, citations, verified answer and feedback buttons. */
class MessagePanel(private val project: Project, private val disposable: Disposable, private val scope: CoroutineScope) :
  JPanel(MessageLayout()) {
  /**
   * Stays -1 until `display` runs; `appendCitations` stamps this id on the citation chunks it
   * records, so citations added before `display` carry -1.
   */
  var messageId = -1L
    private set
  private var message: Message? = null
  /**
   * Holds the same chunks that are rendered, in arrival order; `copyMessage` serialises this list,
   * so a chunk missing here is missing from the clipboard too.
   */
  private val chunks = mutableListOf<MessageChunk>()
  private val avatar = JBLabel()
  private val mainChunks = JPanel(MessageChunksLayout()).apply { isOpaque = false }
  /**
   * Added to `mainChunks` in `init` and never moved; chunk panels are inserted just before it,
   * which keeps the spinner at the bottom of the message.
   */
  private val progress = JBLabel(AnimatedIcon.Default()).apply { isVisible = false }
  private val attachments = MessageAttachmentsPanel().apply { isVisible = false }
  private val citationsPanel =
    CitationsPanel(project, disposable, ::copyMessage, SmlBundle.message("sml.studiobot.citations.title"), SmlIcons.Citations)
  /**
   * Hidden until the first `appendCitations` call.
   */
  private val citations = JPanel(MessageChunksLayout()).apply { isOpaque = false; isVisible = false; add(citationsPanel) }
  private val promptCitations = JPanel().apply { isOpaque = false; isVisible = false }
  private val verifiedChunks = JPanel(MessageChunksLayout()).apply { isOpaque = false; isVisible = false }
  private val feedbackButtons = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }

  init {
    border = JBUI.Borders.empty(StudioBotUi.Metrics.Timeline.Message.insets)
    isOpaque = false
    add(avatar, MessageLayout.Role.ProfilePicture)
    add(mainChunks, MessageLayout.Role.MainChunks)
    add(attachments, MessageLayout.Role.Attachments)
    add(citations, MessageLayout.Role.Citations)
    add(promptCitations, MessageLayout.Role.PromptCitations)
    add(verifiedChunks, MessageLayout.Role.VerifiedResponse)
    add(feedbackButtons, MessageLayout.Role.FeedbackButtons)
    // Must be the first child of `mainChunks`, because `appendMessageChunk` inserts at index
    // `componentCount - 1`.
    mainChunks.add(progress)
  }

  /**
   * Does not clear earlier content; a second call appends the message's chunks again after those
   * already shown.
   */
  fun display(message: Message) {
    this.message = message
    messageId = message.id
    avatar.icon = if (message.avatar == AvatarType.Bot) SmlIcons.BotAvatar else SmlIcons.DefaultAvatar
    message.chunks.forEach(::appendMessageChunk)
    // Only a user question's attachments are shown, and only images survive `toBotAttachment`; any
    // other kind maps to null and is dropped.
    val images = (message as? Message.UserQuestion)?.attachments.orEmpty().mapNotNull { it.toBotAttachment() }
    attachments.setAttachments(images)
    attachments.isVisible = images.isNotEmpty()
  }

  fun appendMessageChunk(chunk: MessageChunk) {
    // Citation chunks are diverted before `chunks += chunk`, because `appendCitations` records its
    // own citation chunk; adding it here as well would list it twice.
    if (chunk is MessageChunk.CitationsMessageChunk) return appendCitations(chunk.citations)
    chunks += chunk
    // The spinner is skipped so that a text chunk can find the panel that precedes it.
    val last = mainChunks.components.lastOrNull { it !== progress }
    // The `CitationsMessageChunk` branch can't be reached after the early return, but the `when`
    // is used as an expression and must cover every chunk type.
    val panel = when (chunk) {
      is MessageChunk.TextMessageChunk ->
        if (last is TextChunkPanel) return last.appendChunk(chunk).also { revalidateAndRepaint(this) }
        else TextChunkPanel(disposable, ::copyMessage, addToLibraryContext()).apply { display(chunk) }
      is MessageChunk.CodeMessageChunk -> CodeChunkPanel(project, disposable, this).apply { display(chunk) }
      is MessageChunk.ActionsMessageChunk -> ActionsChunkPanel(disposable).apply { display(chunk) }
      is MessageChunk.BlockedCodeMessageChunk -> BlockedCodeChunkPanel(disposable).apply { display(chunk) }
      is MessageChunk.ErrorMessageChunk -> MessageErrorPanel(disposable, chunk, scope)
      is MessageChunk.CitationsMessageChunk -> return
    }
    // With two chunk panels and the spinner, `componentCount` is 3, so the new panel lands at
    // index 2 and pushes the spinner to index 3.
    mainChunks.add(panel, mainChunks.componentCount - 1)
    revalidateAndRepaint(this)
  }

  /**
   * Every chunk is recorded for copying, but only text chunks get a panel; the verified section
   * becomes visible even when the chunk is of another kind.
   */
  fun appendVerifiedChunk(chunk: MessageChunk) {
    chunks += chunk
    if (chunk is MessageChunk.TextMessageChunk) verifiedChunks.add(TextChunkPanel(disposable, ::copyMessage, AddToPromptLibraryActionContext()).apply { display(chunk) })
    verifiedChunks.isVisible = true
    revalidateAndRepaint(this)
  }

  fun appendCitations(citations: List<Citation>) {
    citationsPanel.appendCitations(citations)
    // Reuses the metadata of the most recently recorded chunk, or `SmlMetadata.NONE` when this is
    // the first chunk.
    chunks += MessageChunk.CitationsMessageChunk(messageId, chunks.lastOrNull()?.metadata ?: SmlMetadata.NONE, citations)
    this.citations.isVisible = true
    revalidateAndRepaint(this)
  }

  /** The message's citations, if it holds the code [codeText]. */
  fun getCitationsAndText(codeText: String): List<Citation> =
    if (chunks.any { it is MessageChunk.CodeMessageChunk && it.code.text == codeText }) citationsPanel.currentCitations() else emptyList()

  fun setInProgress(inProgress: Boolean) {
    progress.isVisible = inProgress
    revalidateAndRepaint(this)
  }

  /**
   * Only lays the panel out again; the spinner is turned off separately through
   * `setInProgress(false)`.
   */
  fun onMessageReceptionCompleted() = revalidateAndRepaint(this)

  /** Like and dislike buttons that rate the answer through [feedbackModel], where it can be rated; a rating is reported as the user's feedback. */
  fun showFeedbackButtons(feedbackModel: MessageFeedbackModel) {
    // Clearing first makes repeated calls replace the buttons rather than add more; an invalid
    // model leaves no buttons at all.
    feedbackButtons.removeAll()
    if (feedbackModel.isValid) {
      val like = JToggleButton(SmlIcons.Like)
      val dislike = JToggleButton(SmlIcons.Dislike)
      // A `JToggleButton` flips its own selection when clicked, so both buttons are reset from the
      // model's rating after every click.
      fun update() {
        like.isSelected = feedbackModel.rating.value == MessageFeedbackModel.Rating.Upvoted
        dislike.isSelected = feedbackModel.rating.value == MessageFeedbackModel.Rating.Downvoted
      }
      // Sends whatever rating the model holds at the moment of the call.
      fun submit() = feedbackModel.onSubmitFeedback(ChatBotEvent.UserFeedback(feedbackModel.metadata, feedbackModel.rating.value))
      // The order matters: the model changes its rating first, the buttons then mirror it, and
      // `submit` reports the new rating.
      like.addActionListener { feedbackModel.onUpvoteClick(); update(); submit() }
      dislike.addActionListener { feedbackModel.onDownvoteClick(); update(); submit() }
      update()
      feedbackButtons.add(like)
      feedbackButtons.add(dislike)
    }
    revalidateAndRepaint(this)
  }

  /** Copies the whole message as markdown and HTML. */
  private fun copyMessage() = CopyPasteManager.getInstance().setContents(TransferableCreator.createTransferableFrom(chunks))

  /** The user's questions may be added to the prompt library, selected text or all of it. */
  private fun addToLibraryContext() = AddToPromptLibraryActionContext(
    message is Message.UserQuestion && StudioBotFlags.isPromptLibraryEnabled(),
    ::addToPromptLibrary,
  ) { addToPromptLibrary(chunks.filterIsInstance<MessageChunk.TextMessageChunk>().firstOrNull()?.rawText.orEmpty()) }

  /** Opens the prompt library with [text] as a new prompt, to name and edit it before it is saved. */
  private fun addToPromptLibrary(text: String) = PromptTemplatesConfigurable.addPromptAndOpenForEdit(project, text)
}

/** The image as the attachment panel loads it: from its file, or from the bytes it was decoded from. */
private fun Attachment.toBotAttachment(): BotAttachment? = when (this) {
  is Attachment.Image -> BotAttachment.LocalImage(path)
  is Attachment.InMemoryImage -> BotAttachment.InMemoryImage(mimeType, painter.value.imageBytes, id)
  else -> null
}
