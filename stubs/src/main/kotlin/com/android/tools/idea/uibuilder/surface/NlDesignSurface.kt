// Stand-in for the host's Compose Preview design surface: its models, their scene managers, the selection and the scene under the mouse; nothing is drawn.
package com.android.tools.idea.uibuilder.surface

import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.intellij.openapi.actionSystem.DataContext

/** What one preview shows; [dataProvider] answers the preview's data keys; [name] is the preview's, when the host shows it. */
class NlModel(val dataProvider: DataContext?, val name: String? = null)

class NlComponent(val model: NlModel)

class SelectionModel {
  var primary: NlComponent? = null
}

class SceneView(val sceneManager: LayoutlibSceneManager)

class NlDesignSurface(val models: List<NlModel>) {
  private val managers = models.associateWith { LayoutlibSceneManager(it) }
  val selectionModel = SelectionModel()
  var sceneViewAtMousePosition: SceneView? = null

  fun getSceneManager(model: NlModel): LayoutlibSceneManager? = managers[model]
}
