package unnamed

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Loads an image file as a blob. */
interface ImageLoader {
  suspend fun load(file: VirtualFile): Blob?
}

/** A PNG, JPEG or WebP file of [project] that `.aiexclude` does not block; null for any other. */
class ImageLoaderImp(private val project: Project) : ImageLoader {
  override suspend fun load(file: VirtualFile): Blob? {
    val mimeType = when (file.extension?.lowercase()) { "png" -> MimeType.PNG; "jpg", "jpeg" -> MimeType.JPEG; "webp" -> MimeType.WEBP; else -> return null }
    return if (StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)) null else Blob(file.contentsToByteArray(), mimeType)
  }
}
