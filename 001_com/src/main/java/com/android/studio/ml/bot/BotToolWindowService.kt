package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

interface BotToolWindowService {
  fun stageQueryInToolWindow(query: String, attachments: List<Blob>)

  /**
   * displayText is given apart from the prompt, so the text shown need not match the prompt
   * itself. config may be null.
   */
  fun sendQuery(prompt: Prompt, displayText: String, config: GenerationConfig?, isMarkdown: Boolean)

  val sendQueryRequests: Flow<SendQueryRequest>

  val stageQueryRequests: Flow<StageQueryRequest>
}
