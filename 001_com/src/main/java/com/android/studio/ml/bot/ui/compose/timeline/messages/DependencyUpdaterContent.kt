/*
 * Collects the updater's state and draws by case: nothing while initializing, the offered upgrades
 * with checkboxes and Accept and Decline, an error message, or the upgraded libraries. Every
 * checkbox and button calls back into the updater, and the view shows whatever state it next
 * emits.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** The upgrades a dependency update offers, each group to keep or leave, with Accept and Decline; then what it upgraded or why it did not. */
@Composable
internal fun DependencyUpdaterContent(updater: DependencyUpdater, statusMessage: String?) {
  // Formats one upgrade. For example, artifact "core" from 1.0 to 1.1 gives "core 1.0 → 1.1",
  // followed by two spaces and the notes URL in parentheses when there is one.
  fun LibraryUpgrade.line() = "$artifact $fromVersion → $toVersion" + (releaseNotesUrl?.let { "  ($it)" } ?: "")
  when (val state = updater.state.collectAsState().value) {
    // Nothing is drawn until the updater has offers.
    DependencyUpdaterState.Initializing -> Unit
    is DependencyUpdaterState.OfferedUpgrades -> Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
      // The tool's status message, when present, heads the offer in the info colour.
      statusMessage?.let { Text(it, color = JewelTheme.globalColors.text.info) }
      for (group in state.upgrades) {
        // Each group's checkbox starts from its included flag, and toggling it reports the group
        // and the new value.
        CheckboxRow(group.line(), group.included, { updater.onLibraryGroupSelected(group, it) })
        // A group's BOM entries are indented 24dp under it.
        group.bomVersions.forEach { Text(it.line(), Modifier.padding(start = 24.dp)) }
      }
      // Indirect dependencies are listed with a BOM prefix and have no checkbox.
      state.indirectDependencies.forEach { Text("With the BOM: " + it.line()) }
      // The catalog checkbox shows only when migration is possible.
      if (state.canMigrateToCatalogs) CheckboxRow("Move to the version catalog", state.migrateToCatalogs, { updater.onMigrateToCatalogsSelected(it) })
      Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // Accept passes true and Decline passes false to the same callback.
        DefaultButton({ updater.onAcceptOrDecline(true) }) { Text("Accept") }
        OutlinedButton({ updater.onAcceptOrDecline(false) }) { Text("Decline") }
      }
    }
    is DependencyUpdaterState.UpgradeResult.Error -> Text(state.message)
    is DependencyUpdaterState.UpgradeResult.Upgraded -> Column { state.upgrades.values.forEach { Text("Upgraded " + it.line()) } }
  }
}
