package com.google.tools.aiplugin.editor.prediction.grouping.transformation

import com.google.tools.aiplugin.editor.prediction.grouping.transformation.Transformation.AddPrefix
import com.google.tools.aiplugin.editor.prediction.grouping.transformation.Transformation.AddSuffix
import com.google.tools.aiplugin.editor.prediction.grouping.transformation.Transformation.ChangeCase
import com.google.tools.aiplugin.editor.prediction.grouping.transformation.Transformation.RemovePrefix
import com.google.tools.aiplugin.editor.prediction.grouping.transformation.Transformation.RemoveSuffix

/**
 * Searches for the transformation paths that turn every one of [befores] into the [afters] at the
 * same index. A path removes a shared prefix, removes a shared suffix, changes case, then adds a
 * prefix and a suffix, each step optional and each changing the texts.
 */
class TransformationSearcher(private val befores: List<String>, private val afters: List<String>) {
  /** At most [maxPaths] paths of at most [maxCost] steps, cheapest first. */
  fun findShortestPaths(maxPaths: Int, maxCost: Int): List<TransformationPath> {
    var states = listOf(listOf<Transformation>() to befores)
    val stages = listOf<(List<String>) -> List<Transformation>>(
      { texts -> (1..texts.reduce(String::commonPrefixWith).length).map { RemovePrefix(texts[0].take(it)) } },
      { texts -> (1..texts.reduce(String::commonSuffixWith).length).map { RemoveSuffix(texts[0].takeLast(it)) } },
      { ChangeCase.entries },
    )
    for (edges in stages) {
      states = states + states.flatMap { (steps, texts) ->
        edges(texts).mapNotNull { edge ->
          val next = texts.mapNotNull(edge::apply)
          if (next.size == texts.size && next != texts) steps + edge to next else null
        }
      }
    }
    return states.flatMap { (steps, texts) -> additions(texts[0], afters[0]).map { TransformationPath(steps + it) } }
      .filter { path -> path.steps.size <= maxCost && befores.indices.all { path.transform(befores[it]) == afters[it] } }
      .sortedBy { it.steps.size }
      .take(maxPaths)
  }

  /** Every prefix and suffix addition that turns [text] into [target]. */
  private fun additions(text: String, target: String): List<List<Transformation>> =
    (0..target.length - text.length).filter { target.startsWith(text, it) }.map {
      listOfNotNull(
        target.take(it).takeIf(String::isNotEmpty)?.let(::AddPrefix),
        target.drop(it + text.length).takeIf(String::isNotEmpty)?.let(::AddSuffix),
      )
    }
}
