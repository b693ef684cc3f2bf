// Stand-in for the host's scene manager of a preview: there is no renderer, so a named preview renders as a placeholder
// (a solid card with its name), any other as no image; no render reports issues.
package com.android.tools.idea.uibuilder.scene

import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.uibuilder.surface.NlModel
import com.intellij.openapi.Disposable
import java.awt.Color
import java.awt.image.BufferedImage

class RenderedImage(val copy: BufferedImage?)

class RenderResult(val renderedImage: RenderedImage?, val issues: List<Issue> = emptyList())

class LayoutlibSceneManager(val model: NlModel) : Disposable {
  val renderResult: RenderResult? = RenderResult(RenderedImage(model.name?.let(::placeholder)))

  override fun dispose() {}

  private fun placeholder(name: String) = BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB).apply {
    createGraphics().run {
      color = Color(0xDDE6F5)
      fillRect(0, 0, width, height)
      color = Color(0x1F2A3D)
      drawString(name, 12, height / 2)
      dispose()
    }
  }
}
