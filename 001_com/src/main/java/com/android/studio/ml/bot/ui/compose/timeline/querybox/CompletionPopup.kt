package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/** A row of the `@` completion popup: a [Category] heading, or a [Completion] to pick. */
sealed interface CompletionPopupItem {
  data class Category(val category: QueryReference.Category) : CompletionPopupItem

  data class Completion(val reference: QueryReference) : SelectableListController.Item(), CompletionPopupItem
}

/** The rows of the `@` completion popup; accepting the selected completion hands its reference to [onReferenceAccepted]. */
class CompletionPopupController(private val onReferenceAccepted: (QueryReference) -> Unit) : SelectableListController {
  var items by mutableStateOf(emptyList<CompletionPopupItem>())
    private set
  var selectedIndex by mutableIntStateOf(-1)
    private set

  /** Shows [items], the first completion selected. */
  fun show(items: List<CompletionPopupItem>) {
    this.items = items
    selectedIndex = items.indexOfFirst { it is CompletionPopupItem.Completion }
  }

  override fun onItemSelected(item: SelectableListController.Item) {
    selectedIndex = items.indexOfFirst { it == item }
  }

  fun accept() {
    (items.getOrNull(selectedIndex) as? CompletionPopupItem.Completion)?.let { onReferenceAccepted(it.reference) }
  }
}

/** The query history popup's selection, and whether it shows. */
class HistoryPopupController {
  var selectedIndex by mutableIntStateOf(-1)
  var isShown by mutableStateOf(false)
}

@Composable
internal fun CategoryItemRow(item: CompletionPopupItem.Category, index: Int, height: Dp) =
  Text(
    item.category.title,
    Modifier.height(height).padding(horizontal = 8.dp),
    color = JewelTheme.globalColors.text.info,
    fontWeight = FontWeight.SemiBold,
  )

/** A completion's name and detail; hovering selects it, clicking selects and accepts it. */
@Composable
internal fun CompletionItemRow(item: CompletionPopupItem.Completion, index: Int, height: Dp, onSelect: () -> Unit, onAccept: () -> Unit) =
  Text(
    "${item.reference.shortName}  ${item.reference.detailedName}",
    Modifier.fillMaxWidth().height(height).wrapContentHeight()
      .onHover { if (it) onSelect() }.clickable { onSelect(); onAccept() }.padding(horizontal = 8.dp),
  )
