/*
 * Checks image attachments: in-memory images built from blobs, images read from local files, their
 * equality and ids, and how an exception carries them as IDE attachments. Blob images keep their
 * full MIME type, parameters included. Local images take their type from the file extension in any
 * letter case. Unsupported or missing files throw when the object is constructed.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.asLoadablePainter
import com.android.tools.idea.studiobot.MimeType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import com.android.studio.ml.bot.ui.compose.timeline.Attachment as TimelineAttachment

class AttachmentTest {
  /**
   * A valid 2×2 PNG, encoded once and reused as image bytes by the tests.
   */
  private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

  @Test
  fun `images from blobs and local files keep their type and bytes and load into painters`(@TempDir dir: Path) {
    // The name=a parameter is kept, and the cast fails the test if another attachment kind comes
    // back.
    val blob = Attachment.fromBlobOrNull(png, MimeType("image/png; name=a")) as Attachment.InMemoryImage
    assertEquals(MimeType("image/png; name=a"), blob.mimeType)
    val loaded = runBlocking { blob.asLoadablePainter(Dispatchers.Default) } as LoadablePainter.Loaded
    assertArrayEquals(png, loaded.imageBytes)
    // A non-image MIME type yields null instead of an attachment.
    assertNull(Attachment.fromBlobOrNull(png, MimeType.TEXT))

    // The bytes are PNG but the name ends in .JPG, so the type comes from the upper-case
    // extension, not from the content.
    val file = Files.write(dir.resolve("shot.JPG"), png)
    val local = Attachment.LocalImage(file)
    assertEquals(MimeType.JPEG, local.mimeType)
    assertArrayEquals(png, local.loadToMemory().rawBytes)
    assertEquals(MimeType.JPEG, TimelineAttachment.Image(file, mutableStateOf(LoadablePainter.Loading)).mimeType)
  }

  @Test
  fun `unsupported or missing image files are refused`(@TempDir dir: Path) {
    // A .gif and a .bmp are refused, and so is a .png that does not exist, each with
    // IllegalStateException.
    assertThrows<IllegalStateException> { Attachment.LocalImage(dir.resolve("missing.gif")) }
    assertThrows<IllegalStateException> { TimelineAttachment.Image(dir.resolve("missing.bmp"), mutableStateOf(LoadablePainter.Loading)) }
    assertThrows<IllegalStateException> { Attachment.LocalImage(dir.resolve("missing.png")) }
  }

  @Test
  fun `in-memory images compare by bytes and their ids hash only the first 512 bytes`() {
    // Two 600-byte arrays that differ only at index 599, past the first 512 bytes.
    val a = ByteArray(600) { it.toByte() }
    val b = a.copyOf().also { it[599] = 0 }
    // Equality compares array contents, not array identity.
    assertEquals(Attachment.InMemoryImage(MimeType.PNG, a), Attachment.InMemoryImage(MimeType.PNG, a.copyOf()))
    assertNotEquals(Attachment.InMemoryImage(MimeType.PNG, a), Attachment.InMemoryImage(MimeType.PNG, b))
    // The ids still match, because the differing byte lies outside the part that is hashed.
    assertEquals(Attachment.InMemoryImage(MimeType.PNG, a).id, Attachment.InMemoryImage(MimeType.PNG, b).id)
    // The third argument takes part in equality, so different values make otherwise equal images
    // unequal.
    assertNotEquals(Attachment.InMemoryImage(MimeType.PNG, a, "x"), Attachment.InMemoryImage(MimeType.PNG, a, "y"))
  }

  @Test
  fun `exception attachments keep source positions and put the extra ones last`(@TempDir dir: Path) {
    val local = Attachment.LocalImage(Files.write(dir.resolve("a.png"), png))
    val images = listOf(Attachment.InMemoryImage(MimeType.PNG, png), local, Attachment.InMemoryImage(MimeType.JPEG, byteArrayOf(1)))
    val extra = com.intellij.openapi.diagnostic.Attachment("log.txt", "log")
    val e = RuntimeExceptionWithAttachmentDetails(IllegalStateException(), images, listOf(extra))
    // Paths are numbered by position in the image list, and attachment1 is absent, so the local
    // image adds no attachment. The extra log attachment comes last.
    assertEquals(listOf("attachment0", "attachment2", "log.txt"), e.attachments.map { it.path })
    // The display text gives the index, the MIME type and the byte count.
    assertEquals("Attachment #2 (image/jpeg) — 1 byte(s)", e.attachments[1].displayText)
    assertTrue(e.cause is IllegalStateException)
  }
}
