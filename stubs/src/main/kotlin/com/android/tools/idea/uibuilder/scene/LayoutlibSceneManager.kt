// Stand-in for the host's scene manager of a preview: there is no renderer, so its render has no image.
package com.android.tools.idea.uibuilder.scene

import com.android.tools.idea.uibuilder.surface.NlModel
import com.intellij.openapi.Disposable
import java.awt.image.BufferedImage

class RenderedImage(val copy: BufferedImage?)

class RenderResult(val renderedImage: RenderedImage?)

class LayoutlibSceneManager(val model: NlModel) : Disposable {
  val renderResult: RenderResult? = RenderResult(null)

  override fun dispose() {}
}
