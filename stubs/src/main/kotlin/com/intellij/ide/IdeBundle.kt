// Stand-in for the host's IDE message bundle: messages/IdeBundle.properties.
package com.intellij.ide

import java.text.MessageFormat
import java.util.ResourceBundle

object IdeBundle {
  @JvmStatic fun message(key: String, vararg params: Any): String = MessageFormat.format(ResourceBundle.getBundle("messages.IdeBundle").getString(key), *params)
}
