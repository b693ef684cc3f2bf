package com.android.studio.ml.bot.ui.compose.timeline

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

/** The one thread the code blocks of answers are parsed on, one after another. */
@Service
class CodeParsingThreadProvider : Disposable {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "Code block parsing").apply { isDaemon = true } }
  val codeParsingSingleThreadDispatcher = executor.asCoroutineDispatcher()

  override fun dispose() = executor.shutdown()
}
