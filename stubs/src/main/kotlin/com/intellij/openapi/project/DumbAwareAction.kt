// Stand-in for the host's DumbAwareAction: an action that stays usable while indexes are built.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import java.util.function.Supplier
import javax.swing.Icon

abstract class DumbAwareAction : AnAction, DumbAware {
  constructor() : super()
  constructor(text: String?) : super(text)
  constructor(text: Supplier<String>, icon: Icon?) : super(text, icon)
}
