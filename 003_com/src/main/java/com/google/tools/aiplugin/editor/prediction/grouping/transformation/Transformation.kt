package com.google.tools.aiplugin.editor.prediction.grouping.transformation

/** One edge of the graph of transformations; [apply] gives null where it does not apply to the text. */
sealed interface Transformation {
  fun apply(text: String): String?

  data class RemovePrefix(val prefix: String) : Transformation {
    override fun apply(text: String) = if (text.startsWith(prefix)) text.removePrefix(prefix) else null
  }

  data class RemoveSuffix(val suffix: String) : Transformation {
    override fun apply(text: String) = if (text.endsWith(suffix)) text.removeSuffix(suffix) else null
  }

  data class AddPrefix(val prefix: String) : Transformation {
    override fun apply(text: String) = prefix + text
  }

  data class AddSuffix(val suffix: String) : Transformation {
    override fun apply(text: String) = text + suffix
  }

  enum class ChangeCase(private val change: (String) -> String) : Transformation {
    UPPER({ it.uppercase() }),
    LOWER({ it.lowercase() }),
    CAPITALIZE({ it.replaceFirstChar(Char::uppercaseChar) }),
    DECAPITALIZE({ it.replaceFirstChar(Char::lowercaseChar) });

    override fun apply(text: String) = change(text)
  }
}

/** A path through the graph: its [steps] applied in order; its cost is their number. */
data class TransformationPath(val steps: List<Transformation>) {
  /** The text after every step, or null where a step does not apply. */
  fun transform(text: String): String? = steps.fold<Transformation, String?>(text) { t, step -> t?.let(step::apply) }
}
