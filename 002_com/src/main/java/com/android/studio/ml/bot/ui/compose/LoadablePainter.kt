package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadImageBitmap
import com.android.studio.ml.bot.Attachment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asynchronously attempts to decode the raw bytes of this [Attachment.InMemoryImage] into a
 * [LoadablePainter]. If decoded successfully, the image is wrapped in a [LoadablePainter.Loaded]
 * instance. If a runtime error occurs during decoding, a [LoadablePainter.Failed] is returned.
 */
suspend fun Attachment.InMemoryImage.asLoadablePainter(
  dispatcher: CoroutineDispatcher = Dispatchers.IO,
): LoadablePainter =
  withContext(dispatcher) {
      // Only RuntimeException becomes Failed; Errors and other exceptions propagate to the caller.
      try {
        // use closes the stream whether decoding succeeds or throws.
        rawBytes.inputStream().use { textbookImageInputStream ->
          LoadablePainter.Loaded(
            BitmapPainter(loadImageBitmap(textbookImageInputStream)), rawBytes
          )
        }
      } catch (e: RuntimeException) {
        LoadablePainter.Failed(e)
      }
  }

/** An image's painter: still [Loading], [Loaded] from [Loaded.imageBytes], or [Failed]. */
sealed interface LoadablePainter {
  data object Loading : LoadablePainter
  class Loaded(val painter: Painter, val imageBytes: ByteArray) : LoadablePainter
  class Failed(val e: Throwable) : LoadablePainter
}
