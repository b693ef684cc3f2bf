// Stand-in for the host's new-project wizard models: what its steps set, read by the window that creates the project.
package com.android.tools.idea.npw.model

import com.android.tools.idea.wizard.template.Template
import com.intellij.openapi.vfs.VirtualFile

/** A value of a wizard model that a step sets. */
class ValueProperty<T>(private var value: T) {
  fun get(): T = value
  fun set(value: T) { this.value = value }
}

/** A value of a wizard model that may be unset. */
class OptionalValueProperty<T : Any> {
  var valueOrNull: T? = null
    private set

  fun setNullableValue(value: T?) { valueOrNull = value }
}

/** The project to create: the prompt and the images that its AI entry hands on. */
class NewProjectModel {
  val prompt = ValueProperty("")
  val imageAttachments = ValueProperty<List<VirtualFile>>(emptyList())
}

/** The project's first module: the template it is rendered from. */
class NewProjectModuleModel {
  val newRenderTemplate = OptionalValueProperty<Template>()
}
