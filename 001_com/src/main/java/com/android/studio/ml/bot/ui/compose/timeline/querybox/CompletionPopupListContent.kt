/*
 * Fills a lazy column with the completion popup's entries, drawing category headers as shorter
 * rows and completions as full-height rows. Completion rows route selection back to the controller
 * and acceptance to the caller's callback.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListController
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Emits one lazy list item per entry of the completion popup. */
private class CompletionPopupListContent(
  private val completionPopupController: CompletionPopupController,
  private val onCompletionAccepted: () -> Unit,
) : (LazyListScope) -> Unit {
  override fun invoke(lazyColumn: LazyListScope) {
    // No keys are given, so each entry is identified only by its position.
    completionPopupController.items.forEachIndexed { index, item ->
      lazyColumn.item {
        // Entries that are neither category nor completion still get an empty lazy item.
        when (item) {
          is CompletionPopupItem.Category -> {
            // Headers take three quarters of the theme row height, so a 24 dp row gives 18 dp.
            CategoryItemRow(item, index, JewelTheme.globalMetrics.rowHeight * 0.75f)
          }

          is CompletionPopupItem.Completion -> {
            CompletionItemRow(
              item,
              index,
              JewelTheme.globalMetrics.rowHeight,
              {
                // The cast throws if a completion is not a SelectableListController.Item.
                completionPopupController.onItemSelected(item as SelectableListController.Item)
              },
              {
                onCompletionAccepted()
              },
            )
          }

          else -> {}
        }
      }
    }
  }
}

/** The completion popup's rows; [onCompletionAccepted] runs when a completion is clicked. */
@Composable
internal fun CompletionPopupList(completionPopupController: CompletionPopupController, onCompletionAccepted: () -> Unit, modifier: Modifier = Modifier) =
  LazyColumn(modifier, content = CompletionPopupListContent(completionPopupController, onCompletionAccepted))
