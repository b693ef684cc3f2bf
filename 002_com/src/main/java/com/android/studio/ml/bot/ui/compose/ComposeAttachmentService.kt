package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.mutableStateOf

import com.android.studio.ml.bot.Attachment
import com.android.studio.ml.bot.RuntimeExceptionWithAttachmentDetails
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Application level service responsible for asynchronously loading attachments into memory.
 *
 * Loading happens on [loadingDispatcher] (the IO dispatcher by default). State can be tracked by interacting with the
 * resulting [ComposeAttachment.Image]s.
 *
 * This relies on a Caffeine cache to prevent attachments from getting loaded twice.
 *
 * @param coroutineScope coroutine scope used to dispatch loading operations
 * @param loadingDispatcher dispatcher the loading work runs on
 * @param cacheSize size of the cache for resulting attachments - when this size is reached older entries are evicted
 */
@Service(Service.Level.APP)
class ComposeAttachmentService @JvmOverloads constructor(
    private val coroutineScope: CoroutineScope,
    private val loadingDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val cacheSize: Int = 100,
) {
    private val logger = logger<ComposeAttachmentService>()
    /**
     * When more than cacheSize entries exist, older ones are evicted. A later request for an
     * evicted attachment loads it again into a new Image.
     */
    private val cache: LoadingCache<Attachment, ComposeAttachment> =
        Caffeine.newBuilder()
            .maximumSize(cacheSize.toLong())
            .build { attachment -> loadAttachment(attachment) }

    /**
     * On a cache miss this runs loadAttachment and returns an Image whose painter still reads
     * Loading; the painter state is set later. Concurrent calls for the same attachment wait for
     * one load.
     */
    fun getComposeAttachment(attachment: Attachment): ComposeAttachment = cache[attachment]

    /**
     * runBlocking holds the calling thread. For a LocalImage that includes the whole read into
     * memory on loadingDispatcher.
     */
    private fun loadAttachment(attachment: Attachment): ComposeAttachment = runBlocking {
        logger.debug("Loading content for attachment: $attachment (id: ${attachment.id})")
        when (attachment) {
            is Attachment.InMemoryImage -> loadInMemoryImageAttachment(attachment)
            is Attachment.LocalImage -> {
                logger.debug("Loading local image ${attachment.id} to memory...")
                val inMemoryImage = withContext(loadingDispatcher) { attachment.loadToMemory() }
                // The Image keeps the LocalImage, not the in-memory copy, so it refers to the
                // attachment the caller passed in.
                loadInMemoryImageAttachment(inMemoryImage, original = attachment)
            }

        }
    }

    private suspend fun loadInMemoryImageAttachment(
        inMemoryImage: Attachment.InMemoryImage,
        original: Attachment = inMemoryImage,
    ): ComposeAttachment {
        val id = original.id
        val composeImage = ComposeAttachment.Image(original,
            mutableStateOf(LoadablePainter.Loading))
        // Decoding runs in the service scope after this function returns, so the cached Image is
        // returned before its painter is ready.
        coroutineScope.launch(loadingDispatcher) {
            logger.debug("Loading image $id started")
            val start = System.currentTimeMillis()
            val originalPainter = inMemoryImage.asLoadablePainter(loadingDispatcher)
            val elapsed = System.currentTimeMillis() - start
            logger.info("Image $id loading finished. Took $elapsed ms")
            when (originalPainter) {
                is LoadablePainter.Failed -> {
                    val e = RuntimeExceptionWithAttachmentDetails(originalPainter.e,
                        listOf(inMemoryImage))
                    logger.error("Unable to load image", e)
                    composeImage.painter.value = originalPainter
                }

                is LoadablePainter.Loaded ->
                    composeImage.painter.value = originalPainter

                // A painter still in Loading is turned into Failed, so the painter state always
                // leaves Loading.
                LoadablePainter.Loading -> {
                    val e = RuntimeExceptionWithAttachmentDetails(
                        IllegalStateException("Image should have been loaded by now"),
                        listOf(inMemoryImage))
                    logger.error("The painter should have finished loading by now, but it's still loading",
                        e)
                    composeImage.painter.value = LoadablePainter.Failed(e)
                }
            }
        }
        return composeImage
    }

}
