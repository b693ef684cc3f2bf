/*
 * Defines what a response parser offers: turning each response chunk into a Block, building an
 * ActionsBlock, and running a hallucination check. The companion factory looks only at how the
 * query text begins. The two documentation prompts map to MERGE_SUGGESTION_DOCS_ONLY. The
 * comment-adding prompt and the "Clean up the following code:" prefix map to MERGE_SUGGESTION. Any
 * other query gets no action. That choice, the project and the skip flag go to
 * BotResponseParserImpl, which is returned as the parser. The file also derives a rough character
 * cap from an output token budget.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation
import com.intellij.openapi.project.Project

/**
 * The companion's create is the way this file offers to get an instance, and it always returns a
 * BotResponseParserImpl.
 */
interface BotResponseParser {
  /**
   * Maps one ResponseChunk to one Block. Because Block is sealed, callers can match on the
   * subtype, for example an ActionsBlock with null text or a BlockedCodeBlock with a fixed
   * message. Any code that renders text must handle null.
   */
  fun parseChunk(response: SmlConversation.ResponseChunk): Block
  /**
   * The result's text is always null, so a caller that shows it has to read topics, dependencies
   * and nameSuggestions instead.
   */
  fun createActionsBlock(): ActionsBlock
  /**
   * Takes no input and returns nothing. What it inspects and when it may be called are left to the
   * implementation.
   */
  fun runHallucinationDetector()

  companion object {
    // skipPostProcessing defaults to false, so callers that leave it out get post-processing. The
    // query is read only to pick the code-block action and is not passed on to the implementation.
    fun create(project: Project, query: String, skipPostProcessing: Boolean = false): BotResponseParser {
      // Documentation queries only merge docs; comment and clean-up queries merge the whole suggestion.
      val codeBlockActions = listOfNotNull(
        when {
          // Matching is an exact, case-sensitive startsWith on the whole prompt text. A query that
          // differs by any character, even a space or a newline, falls through to the null case
          // and gets no merge action. The Java and Kotlin documentation prompts are joined by ||
          // and share one result.
          query.startsWith("For given Java code blocks, output the same same code with Javadoc documentation block added on top\nof each method and class declaration. Do not alter the code itself or add inline comments, only add documentation.\nFence a result in triple backticks.\n\nExamples:\n\nPrompt:\n```\nint calculateSum(int a, int b) {\n    return a + b;\n}\n```\nResponse:\n```\n /**\n * Calculates the sum of two numbers.\n *\n * @param a The first number.\n * @param b The second number.\n * @return The sum of the two numbers.\n */\nint calculateSum(int a, int b) {\n    return a + b;\n}\n```\n\nPrompt:\n```\npublic class TemperatureConverter {\n\n    private static final double FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR = 5.0 / 9.0 - 32.0;\n\n    public static double celsiusToFahrenheit(double celsius) {\n        return celsius * 9.0 / 5.0 + 32.0;\n    }\n}\n```\nResponse:\n```\n/**\n * A class that converts between Fahrenheit and Celsius.\n */\npublic class TemperatureConverter {\n\n    /** The conversion factor from Fahrenheit to Celsius. */\n    private static final double FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR = 5.0 / 9.0 - 32.0;\n\n    /**\n     * Converts a temperature from Celsius to Fahrenheit.\n     *\n     * @param celsius The temperature in Celsius.\n     * @return The temperature in Fahrenheit.\n     */\n    public static double celsiusToFahrenheit(double celsius) {\n        return celsius * 9.0 / 5.0 + 32.0;\n    }\n}\n```\n\n") ||
            query.startsWith("For given Kotlin code blocks, output the same same code with KDoc documentation block added on top\nof each method and class declaration.\nOnly add documentation, don't alter the code itself, don't add add inline comments, don't wrap methods into a class,\ndon't add docstrings to lambda functions.\n\nExamples:\n\nPrompt:\n```\n@OptIn(ExperimentalMaterial3Api::class)\n@Preview(\"Drawer contents (dark)\", uiMode = UI_MODE_NIGHT_YES)\n@Composable\nfun ColoredText(text: String, color: Color, fontSize: Float) {\n    Text(\n        text = text,\n        style = TextStyle(color = color, fontSize = fontSize.sp)\n    )\n}\n\nfun calculateSum(a: Int, b: Int): Int {\n    return a + b\n}\n```\nResponse:\n```\n/**\n * A Composable function that displays a colored text.\n *\n * @param text The text to be displayed.\n * @param color The color of the text.\n * @param fontSize The font size of the text.\n */\n@OptIn(ExperimentalMaterial3Api::class)\n@Preview(\"Drawer contents (dark)\", uiMode = UI_MODE_NIGHT_YES)\n@Composable\nfun ColoredText(text: String, color: Color, fontSize: Float) {\n    Text(\n        text = text,\n        style = TextStyle(color = color, fontSize = fontSize.sp)\n    )\n}\n\n/**\n * Calculates the sum of two numbers.\n */\nfun calculateSum(a: Int, b: Int): Int {\n    return a + b\n}\n```\n\nPrompt:\n```\nobject TemperatureConverter {\n    private const val FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR = 5.0 / 9.0 - 32.0\n\n    fun fahrenheitToCelsius(fahrenheit: Double): Double {\n        return fahrenheit * FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR\n    }\n}\n```\nResponse:\n```\n/**\n * A class that converts between Fahrenheit and Celsius.\n */\nobject TemperatureConverter {\n    private const val FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR = 5.0 / 9.0 - 32.0\n\n    /**\n     * Converts a temperature from Fahrenheit to Celsius.\n     *\n     * @param fahrenheit The temperature in Fahrenheit.\n     * @return The temperature in Celsius.\n     */\n    fun fahrenheitToCelsius(fahrenheit: Double): Double {\n        return fahrenheit * FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR\n    }\n}\n```\n\nPrompt:\n```\nfun main() = runBlocking {\n    launch {\n        delay(200L)\n        println(\"Task from runBlocking\")\n    }\n    coroutineScope {\n        launch {\n            delay(500L)\n            println(\"Task from nested launch\")\n        }\n        delay(100L)\n        println(\"Task from coroutine scope\")\n    }\n}\n```\nResponse:\n```\n/** A simple example of coroutines in Kotlin. */\nfun main() = runBlocking {\n    launch {\n        delay(200L)\n        println(\"Task from runBlocking\")\n    }\n    coroutineScope {\n        launch {\n            delay(500L)\n            println(\"Task from nested launch\")\n        }\n        delay(100L)\n        println(\"Task from coroutine scope\")\n    }\n}\n```\n\nPrompt:\n```\ndata class RateLimits(\n    val completionsPerHour: Int,\n    val transformationsPerHour: Int,\n)\n```\nResponse:\n```\n/**\n * Represents rate limits.\n * @property completionsPerHour The maximum number of completions per hour.\n * @property transformationsPerHour The maximum number of transformations per hour.\n */\ndata class RateLimits(\n    val completionsPerHour: Int,\n    val transformationsPerHour: Int,\n)\n```\n\n") ->
            CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY
          // Branches are tried from top to bottom. The prefixes already differ in their first
          // words, so at most one branch can match. For example, "Clean up the following
          // code:\nval x = 1" yields MERGE_SUGGESTION.
          query.startsWith("You are provided with Kotlin or Java code blocks, and output the same same code with comments interspersed explaining\nwhat the code does and how it works. Do not alter the code itself, only add comments.\n\nPrompt:\n```\nfun gcd(num1: Int, num2: Int): Int {\n    var a = num1\n    var b = num2\n    var r = a % b\n    while (r != 0) {\n        a = b\n        b = r\n        r = a % b\n    }\n    return b\n}\n```\nResponse:\n```\nfun gcd(num1: Int, num2: Int): Int {\n    var a = num1 // Store the first number in a\n    var b = num2 // Store the second number in b\n    var r = a % b // Calculate the remainder of a divided by b\n    // Repeat until the remainder becomes 0\n    while (r != 0) {\n        a = b // Assign the value of b to a\n        b = r // Assign the value of r to b\n        r = a % b // Calculate the new remainder and update r\n    }\n    return b // Return the final value of b, which is the GCD\n}\n```\n\nPrompt:\n```\n@Composable\nfun PokemonImage(\n    modifier: Modifier = Modifier,\n    image: Int,\n    description: String? = null,\n    tint: Color? = null\n) {\n    CoilImage(\n        imageModel = { artworkUrl(image) },\n        previewPlaceholder = placeholderPokemonImage(image),\n        loading = {\n            CircularProgressIndicator()\n        },\n        success = { imageState ->\n            imageState.drawable?.let { img ->\n                Image(\n                    bitmap = img.toBitmap().asImageBitmap(),\n                    contentDescription = description,\n                    modifier = Modifier.matchParentSize(),\n                    colorFilter = tint?.let { ColorFilter.tint(it) }\n                )\n            }\n        },\n        modifier = modifier\n    )\n}\n```\nResponse:\n```\n@Composable\nfun PokemonImage(\n    modifier: Modifier = Modifier,\n\n    image: Int,\n\n    // A description of the Pokemon.\n    description: String? = null,\n\n    // The color to tint the image with.\n    tint: Color? = null\n) {\n    // Load the image from the specified URL.\n    CoilImage(\n        // The URL of the image.\n        imageModel = { artworkUrl(image) },\n\n        // A placeholder image to show while the image is loading.\n        previewPlaceholder = placeholderPokemonImage(image),\n\n        // A loading indicator to show while the image is loading.\n        loading = {\n            CircularProgressIndicator()\n        },\n\n        // A function to call when the image is loaded.\n        success = { imageState ->\n            // Get the Drawable object for the image.\n            val img = imageState.drawable\n\n            // Convert the Drawable object to a Bitmap object.\n            val bitmap = img.toBitmap()\n\n            // Convert the Bitmap object to an ImageBitmap object.\n            val imageBitmap = bitmap.asImageBitmap()\n\n            // Create an Image object with the image data.\n            Image(\n                // The image data.\n                bitmap = imageBitmap,\n\n                // A description of the image.\n                contentDescription = description,\n\n                // The modifier to apply to the image.\n                modifier = Modifier.matchParentSize(),\n\n                // A color filter to apply to the image.\n                colorFilter = tint?.let { ColorFilter.tint(it) }\n            )\n        },\n\n        // The modifier to apply to the image.\n        modifier = modifier\n    )\n}\n```\n\n") ||
            query.startsWith("Clean up the following code:") ->
            CodeBlockAction.MERGE_SUGGESTION
          else -> null
        }
      )

      // listOfNotNull drops the null from the else branch, so the list is empty for unrecognized
      // queries and otherwise holds exactly one action. For instance, "Explain this code" passes
      // an empty list, while a Kotlin documentation prompt passes
      // listOf(MERGE_SUGGESTION_DOCS_ONLY).
      return BotResponseParserImpl(project, codeBlockActions, skipPostProcessing)
    }
  }
}

/**
 * Assumed ceiling on output tokens. The u suffix makes it a UInt, so the derived limit is unsigned
 * too.
 */
private const val APPROX_MAX_OUTPUT_TOKENS = 2048u
/**
 * Estimated characters per token, used to turn the token budget into a character count.
 */
private const val APPROX_CHARS_PER_TOKEN = 3u
/**
 * Works out to 2048u × 3u = 6144u characters as a UInt. It is only an approximation because both
 * factors are estimates.
 */
private val APPROX_DECODE_LIMIT_CHARS = APPROX_MAX_OUTPUT_TOKENS * APPROX_CHARS_PER_TOKEN
