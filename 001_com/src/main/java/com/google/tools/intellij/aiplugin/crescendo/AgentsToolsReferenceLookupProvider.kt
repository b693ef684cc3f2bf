/*
 * Supplies query box tool references built from the agents of the application-level
 * AgentsToolsService. Each agent's icon is decoded from a base64 PNG data URI and cached per agent
 * id. The references are filtered by a case-insensitive prefix match and capped at the requested
 * count.
 */
package com.google.tools.intellij.aiplugin.crescendo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryReference
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ReferenceLookupProvider
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ToolReference
import com.android.studio.ml.util.IconInfo
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Image

const val DATA_IMAGE_PREFIX = "data:image/png;base64,"

internal class AgentsToolsReferenceLookupProvider : ReferenceLookupProvider {

  /**
   * Keyed by agentId only, so a later change to an agent's logoUri keeps the first decoded bitmap.
   * Failed decodes are never stored and are retried on the next lookup.
   */
  private val cachedImageBitmaps = ConcurrentHashMap<String, ImageBitmap>()

  override suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    maxReferences: Int,
  ): List<QueryReference> {
    val service = ApplicationManager.getApplication().service<AgentsToolsService>()
    // Icons are decoded for every agent before filtering. The take runs after the filter, so fewer
    // than maxReferences come back when few agents match.
    return service.agentsToolsList
      .map { agent ->
        val displayName = agent.displayProperties.displayName
        val description = agent.displayProperties.displayDescription
        val agentId = agent.agentId
        val logoUri = agent.displayProperties.logoUri
        val icon =
          convertLogoUriToIcon(agentId, logoUri)?.let {
            IconInfo(it)
          }
        ToolReference(
          toolName = displayName,
          toolDescription = description,
          icon = icon,
        )
      }
      .filter { agent -> agent.shortName.contains(prefix, ignoreCase = true) }
      .take(maxReferences)
  }

  @VisibleForTesting
  fun convertLogoUriToIcon(agentId: String, logoUri: String?): ImageBitmap? {
    try {
      if (cachedImageBitmaps.containsKey(agentId)) {
        return cachedImageBitmaps[agentId]
      } else {
        val decodedPngBytes = extractPngBytes(logoUri)
        return decodedPngBytes?.let { bytes ->
          val imageBitmap = Image.makeFromEncoded(bytes).toComposeImageBitmap()
          cachedImageBitmaps[agentId] = imageBitmap
          imageBitmap
        }
      }
    } catch (e: Exception) {
      // Any failure, such as malformed base64 or undecodable image bytes, leaves the reference
      // without an icon instead of failing the lookup.
      return null
    }
  }

  @VisibleForTesting
  fun extractPngBytes(logoUri: String?): ByteArray? {
    // Only PNG data URIs are decoded. A null logoUri or any other prefix, such as a JPEG data URI,
    // yields null.
    return if (logoUri != null && logoUri.startsWith(DATA_IMAGE_PREFIX)) {
        val base64Data = logoUri.removePrefix(DATA_IMAGE_PREFIX)
        Base64.getDecoder().decode(base64Data)
      } else {
        null
      }
  }
}
