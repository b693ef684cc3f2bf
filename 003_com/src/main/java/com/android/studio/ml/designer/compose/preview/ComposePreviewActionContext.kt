package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.android.tools.preview.PreviewElementInstance
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import java.awt.image.BufferedImage
import org.jetbrains.kotlin.psi.KtFunction

/** What an action on a Compose preview works on: its surface and scene, its file and function, and its rendered [image]. */
class ComposePreviewActionContext(
  val surface: NlDesignSurface,
  val sceneManager: LayoutlibSceneManager,
  val instance: PreviewElementInstance,
  val filePointer: SmartPsiElementPointer<PsiFile>,
  val previewFunction: KtFunction,
  val image: BufferedImage,
)
