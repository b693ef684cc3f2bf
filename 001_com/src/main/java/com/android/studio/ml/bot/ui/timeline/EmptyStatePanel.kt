package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel

/** Shown while the timeline is empty: the welcome message and the sample queries, each sent on a click while the model is ready. */
internal class EmptyStatePanel(private val onUserQuerySubmit: (String) -> Unit) : BorderLayoutPanel() {
  private val sampleQueries = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }

  init {
    isOpaque = false
    border = JBUI.Borders.empty(StudioBotUi.Metrics.Timeline.EmptyState.insets)
    addToTop(JBLabel(ProductBrandingProvider.getInstance().chatWelcomeMessage).apply { allowAutoWrapping = true })
    addToCenter(sampleQueries)
    refreshSampleQueries()
  }

  fun refreshSampleQueries() {
    sampleQueries.removeAll()
    val queries = ProductBrandingProvider.getInstance().sampleQueries
    if (queries.isNotEmpty()) sampleQueries.add(JBLabel(SmlBundle.message("sml.studiobot.timeline.emptyState.samplePromptsBlurb")))
    queries.forEach { query -> sampleQueries.add(JButton(query).apply { addActionListener { onUserQuerySubmit(query) } }) }
    recomputeEmptyStatePanelDisplay()
  }

  /** The sample queries are offered only while the active model is ready. */
  fun recomputeEmptyStatePanelDisplay() {
    sampleQueries.isVisible = ModelProvider.activeModelProvider().state is ModelProvider.State.Ready
    revalidateAndRepaint(this)
  }
}
