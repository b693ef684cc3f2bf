/*
 * Models image attachments for the chat bot as a sealed hierarchy with two kinds: a file-backed
 * LocalImage and a byte-backed InMemoryImage. Both are checked against the PNG and JPEG tables in
 * SupportedImageTypes. loadToMemory reads a LocalImage's file on a background thread and returns
 * an InMemoryImage. fromBlobOrNull wraps raw bytes, or returns null when the type is unsupported.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.bot.parse.base
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

private const val MAX_TOSTRING_ARRAY_LENGTH = 200

/** Prints the array, truncating it after [maxLength] elements. */
private fun ByteArray.printToString(maxLength: Int = MAX_TOSTRING_ARRAY_LENGTH): String {
  // Arrays at or under the limit print in full; a 300-byte array prints its first 200 elements
  // followed by an ellipsis.
  if (size <= maxLength) return contentToString()
  return take(maxLength).joinToString(prefix = "[", postfix = ", \u2026]")
}

/**
 * A type of attachment that is supported by the AI chat bot.
 */
sealed interface Attachment : BaseAttachment {
  /**
   * Supported image file types.
   */
  object SupportedImageTypes {
    fun isSupportedImageMimeType(mimeType: MimeType): Boolean {
      return mimeTypes.contains(base(mimeType))
    }

    fun extensionsForMimeTypeOrNull(mimeType: MimeType): List<String>? {
      return extensionsByMimeType[base(mimeType)]
    }

    /**
     * Input is lowercased and one leading dot is removed, so ".JPG" and "jpg" both map to JPEG;
     * unknown extensions give null.
     */
    fun mimeTypeForExtensionOrNull(extension: String): MimeType? =
      mimeTypesByExtension[extension.lowercase().removePrefix(".")]

    fun isSupportedImageFileExtension(extension: String): Boolean {
      return mimeTypeForExtensionOrNull(extension) != null
    }

    val mimeTypes: Set<MimeType> = setOf(MimeType.PNG, MimeType.JPEG)

    /** A mapping of mime types to ALL of their valid extensions. */
    private val extensionsByMimeType = mapOf(
      MimeType.JPEG to listOf("jpg", "jpeg"),
      MimeType.PNG to listOf("png"),
    )

    /** A reverse lookup map from extension to mime type. */
    private val mimeTypesByExtension = mapOf(
      "jpg" to MimeType.JPEG,
      "jpeg" to MimeType.JPEG,
      "png" to MimeType.PNG,
    )
  }

  data class LocalImage(override val path: Path) : Attachment, LocalFileAttachment {
    /**
     * Initializers run in declaration order, so an unsupported extension throws
     * IllegalStateException before the init checks below run.
     */
    override val mimeType: MimeType = SupportedImageTypes.mimeTypeForExtensionOrNull(path.extension)
                                      ?: error("Unsupported file for image attachments: ${path.name}")

    override val id: String = path.toAbsolutePath().toString()

    init {
      check(path.isAbsolute) { "Only use absolute paths for attachments" }
      check(path.isRegularFile()) { "Only use files for attachments" }
      check(path.exists()) { "Path points to a non-existent file" }
    }

    @RequiresBackgroundThread
    fun loadToMemory(): InMemoryImage {
      val mimeType = SupportedImageTypes.mimeTypeForExtensionOrNull(path.extension)
                     ?: error("Unsupported extension: ${path.extension}")
      val bytes = Files.readAllBytes(path)
      // The timestamp makes each load's id distinct, and since that id is explicit, two loads of
      // the same file in different milliseconds are not equal.
      return InMemoryImage(mimeType, bytes, overrideId = "${id}_loaded_on_${System.currentTimeMillis()}")
    }
  }

  class InMemoryImage(
    override val mimeType: MimeType,
    override val rawBytes: ByteArray,
    /** Overrides the calculated ID. */
    overrideId: String? = null,
  ) : Attachment,
      InMemoryAttachment {

    /**
     * Recorded separately because id is lazy; equals and hashCode use the id only when it was
     * given explicitly.
     */
    private val hasExplicitId = overrideId != null

    /**
     * The id is a hash of the image. Only the first [MAX_ID_CALCULATION_BYTEARRAY_SIZE] bytes are
     * used to compute it.
     */
    override val id: String by lazy {
      // The hash comes from hashCode below; images passed here never have an explicit id, so
      // hashCode does not read id and the lazy initializer does not recurse.
      fun InMemoryImage.computeId(): String = hashCode().toString(16)

      overrideId ?: when {
        // Larger images are hashed through a copy of their first 512 bytes, so images of the same
        // type sharing those bytes get the same id.
        rawBytes.size <= MAX_ID_CALCULATION_BYTEARRAY_SIZE -> computeId()
        else -> InMemoryImage(mimeType, rawBytes.take(MAX_ID_CALCULATION_BYTEARRAY_SIZE).toByteArray()).computeId()
      }
    }

    init {
      require(SupportedImageTypes.isSupportedImageMimeType(mimeType)) { "The mime type is not supported: $mimeType" }
    }

    companion object {
      private const val MAX_ID_CALCULATION_BYTEARRAY_SIZE = 512
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as InMemoryImage

      if (mimeType != other.mimeType) return false
      // An image with an explicit id never equals one with a computed id, even when the bytes
      // match.
      if (hasExplicitId != other.hasExplicitId) return false
      if (hasExplicitId) {
        if (id != other.id) return false
      }
      if (!rawBytes.contentEquals(other.rawBytes)) return false

      return true
    }

    override fun hashCode(): Int {
      var result = mimeType.hashCode()
      if (hasExplicitId) {
        result = 31 * result + id.hashCode()
      }
      result = 31 * result + rawBytes.contentHashCode()
      return result
    }

    override fun toString(): String {
      return "InMemoryImage(mimeType=$mimeType, rawBytes=${rawBytes.printToString()}, id=$id (explicit: $hasExplicitId))"
    }
  }

  companion object {
    fun fromBlobOrNull(rawBytes: ByteArray, mimeType: MimeType): Attachment? {
      // Unsupported types are logged and yield null instead of failing the constructor's require.
      return if (SupportedImageTypes.isSupportedImageMimeType(mimeType)) {
        InMemoryImage(mimeType, rawBytes)
      }
      else {
        thisLogger().info("Ignoring blob with type $mimeType as it's not supported as Attachment")
        null
      }
    }
  }
}
