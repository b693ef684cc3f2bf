package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.util.KeyedIcon
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Attachments as shown in the chat timeline, adjusted for frontend display.
 */
sealed interface Attachment {

  val id: String

  /**
   * A piece of text that can be attached.
   *
   * @property text the text to be included.
   * @property filesUsed The files this text was taken from, like a selected source from a file.
   */
  data class Text(val text: String, val filesUsed: List<VirtualFile>) : Attachment {
    /**
     * Equal texts give equal ids whatever filesUsed holds, and different texts can still collide
     * on hashCode.
     */
    override val id: String = text.hashCode().toString()
  }

  /**
   * A TextFile in context. Note that this may be a user selection and not a file
   * itself.
   *
   * * [projectRelativePath]: Used mainly for UI representation and clarity.
   * * [moduleName]: Used for UI representation.
   */
  data class TextFile(
    /** The file that we are representing. */
    override val path: Path,
    /**
     * If the user attached the file personally. This helps distinguish auto-included context
     * attachments from explicitly-included attachments.
     */
    override val attachedByUser: Boolean,
    /** Relative to project model content root. */
    override val projectRelativePath: String? = null,
    /** Indicates whether this file was selected by context from the IDE editor. */
    val isCurrentFile: Boolean = false,
    /**
     * When a file is selected, this attachment represents a Code Selection attachment within the
     * file.
     */
    val selection: TextRange? = null,
    override val moduleName: String? = null,
    override val icon: KeyedIcon? = null,
  ) : TypedAttachment, ContextDrawerAttachment {
    override val mimeType: MimeType = MimeType.TEXT
    /**
     * The id comes from the absolute path only, so two attachments of the same file with different
     * selections share an id.
     */
    override val id: String = path.absolutePathString()
  }

  /**
   * This represents a folder in the Attachments Context drawer.
   */
  data class Folder(
    override val path: Path,
    override val attachedByUser: Boolean,
    override val projectRelativePath: String? = null,
    override val moduleName: String? = null,
    override val icon: KeyedIcon? = null,
    val textFileAttachments: List<TextFile> = emptyList(),
  ) : ContextDrawerAttachment {
    override val id: String = path.absolutePathString()
  }

  data class Image(override val path: Path, override val painter: State<LoadablePainter>) :
    ImageAttachment, LocalFileAttachment {
    /**
     * Property initializers run in declaration order, so an unsupported extension fails here with
     * IllegalStateException before the file checks in init run.
     */
    override val mimeType: MimeType =
      ImageAttachment.SupportedImageTypes.mimeTypeForExtensionOrNull(path.extension)
        ?: error("Unsupported file for image attachments: ${path.name}")
    override val id: String = path.absolutePathString()

    init {
      // File attachments must point to an existing regular file.
      check(path.isRegularFile()) { "Only use files for attachments" }
      check(path.exists()) { "Path points to a non-existent file" }
    }

    // The painter state is compared by its current value rather than by reference.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Image
      if (path != other.path) return false
      // The State classes are compared first, so two different State implementations stay unequal
      // even when their values match.
      if (painter.javaClass != other.painter.javaClass) return false
      if (painter.value != other.painter.value) return false
      if (mimeType != other.mimeType) return false
      if (id != other.id) return false
      return true
    }

    override fun hashCode(): Int {
      var result = path.hashCode()
      // This reads the current painter value, so the hash changes whenever the painter state
      // changes. An Image put in a hash-based collection may then no longer be found.
      result = 31 * result + painter.value.hashCode()
      result = 31 * result + mimeType.hashCode()
      result = 31 * result + id.hashCode()
      return result
    }
  }

  /**
   * Image that represents an in-memory resource rather than a file on disk.
   */
  data class InMemoryImage
  private constructor(
    override val id: String,
    /** Null path if the image is not backed by a file. */
    override val path: Path?,
    override val mimeType: MimeType,
    override val painter: State<LoadablePainter.Loaded>,
  ) : ImageAttachment {

    // The path is not part of equality; the painter state is compared by its current value.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as InMemoryImage
      if (id != other.id) return false
      if (mimeType != other.mimeType) return false
      if (painter.javaClass != other.painter.javaClass) return false
      if (painter.value != other.painter.value) return false
      return true
    }

    // Only the fields compared in equals are hashed, and path is left out, so equal images always
    // hash alike.
    override fun hashCode(): Int {
      var result = id.hashCode()
      result = 31 * result + mimeType.hashCode()
      result = 31 * result + painter.value.hashCode()
      return result
    }

    companion object {
      /** An image not backed by a file, such as one pasted in the query box, once [painter] has decoded it. */
      fun of(id: String, mimeType: MimeType, painter: State<LoadablePainter.Loaded>) = InMemoryImage(id, null, mimeType, painter)
    }
  }
}
