// Stand-in for the host's Android message bundle: messages/AndroidBundle.properties.
package org.jetbrains.android.util

import java.text.MessageFormat
import java.util.ResourceBundle

object AndroidBundle {
  fun message(key: String, vararg params: Any): String = MessageFormat.format(ResourceBundle.getBundle("messages.AndroidBundle").getString(key), *params)
}
