package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.ModelProvider
import org.jetbrains.jewel.ui.component.Text

/**
 * The name of [selected] (else of the active model provider); a click makes the next enabled provider the active one and tells
 * [onSelected]. [compact] shows the name alone.
 */
@Composable
fun ModelPicker(selected: ModelProvider?, onSelected: ((ModelProvider) -> Unit)?, compact: Boolean) {
  var current by remember { mutableStateOf(selected ?: ModelProvider.activeModelProvider()) }
  val providers = ModelProvider.EP_NAME.extensionList.filter { it.isEnabled() }
  Text((if (compact) "" else "Model: ") + current.displayName(), Modifier.clickable(enabled = providers.size > 1) {
    current = providers[(providers.indexOf(current) + 1) % providers.size]
    ModelProvider.setActiveModelProvider(current)
    onSelected?.invoke(current)
  })
}
