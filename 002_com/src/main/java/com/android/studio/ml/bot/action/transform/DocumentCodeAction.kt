/*
 * Supplies the prompt text for a transform action that asks the model to add doc comments to
 * Kotlin or Java code. isSupportedLanguage admits only those two languages. getQueryPrefix and
 * getPreamble then each branch on isJava: they pick Javadoc wording and examples for Java, and
 * KDoc wording and examples for everything else. The preambles are few-shot prompts: each pairs a
 * "Prompt" code block with the documented "Response" the model should return. The query prefix is
 * a one-line instruction for the user's own code.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.bot.parse.isJava
import com.android.studio.ml.bot.parse.isKotlin
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

class DocumentCodeAction : TransformCodeAction() {

  companion object {
    const val DOCUMENT_JAVA_CODE_PREAMBLE = """For given Java code blocks, output the same same code with Javadoc documentation block added on top
of each method and class declaration. Do not alter the code itself or add inline comments, only add documentation.
Fence a result in triple backticks.

Examples:

Prompt:
```
int calculateSum(int a, int b) {
    return a + b;
}
```
Response:
```
 /**
 * Calculates the sum of two numbers.
 *
 * @param a The first number.
 * @param b The second number.
 * @return The sum of the two numbers.
 */
int calculateSum(int a, int b) {
    return a + b;
}
```

Prompt:
```
public class TemperatureConverter {

    private static final double FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR = 5.0 / 9.0 - 32.0;

    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }
}
```
Response:
```
/**
 * A class that converts between Fahrenheit and Celsius.
 */
public class TemperatureConverter {

    /** The conversion factor from Fahrenheit to Celsius. */
    private static final double FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR = 5.0 / 9.0 - 32.0;

    /**
     * Converts a temperature from Celsius to Fahrenheit.
     *
     * @param celsius The temperature in Celsius.
     * @return The temperature in Fahrenheit.
     */
    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }
}
```

"""

    const val DOCUMENT_KOTLIN_CODE_PREAMBLE = """For given Kotlin code blocks, output the same same code with KDoc documentation block added on top
of each method and class declaration.
Only add documentation, don't alter the code itself, don't add add inline comments, don't wrap methods into a class,
don't add docstrings to lambda functions.

Examples:

Prompt:
```
@OptIn(ExperimentalMaterial3Api::class)
@Preview("Drawer contents (dark)", uiMode = UI_MODE_NIGHT_YES)
@Composable
fun ColoredText(text: String, color: Color, fontSize: Float) {
    Text(
        text = text,
        style = TextStyle(color = color, fontSize = fontSize.sp)
    )
}

fun calculateSum(a: Int, b: Int): Int {
    return a + b
}
```
Response:
```
/**
 * A Composable function that displays a colored text.
 *
 * @param text The text to be displayed.
 * @param color The color of the text.
 * @param fontSize The font size of the text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview("Drawer contents (dark)", uiMode = UI_MODE_NIGHT_YES)
@Composable
fun ColoredText(text: String, color: Color, fontSize: Float) {
    Text(
        text = text,
        style = TextStyle(color = color, fontSize = fontSize.sp)
    )
}

/**
 * Calculates the sum of two numbers.
 */
fun calculateSum(a: Int, b: Int): Int {
    return a + b
}
```

Prompt:
```
object TemperatureConverter {
    private const val FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR = 5.0 / 9.0 - 32.0

    fun fahrenheitToCelsius(fahrenheit: Double): Double {
        return fahrenheit * FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR
    }
}
```
Response:
```
/**
 * A class that converts between Fahrenheit and Celsius.
 */
object TemperatureConverter {
    private const val FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR = 5.0 / 9.0 - 32.0

    /**
     * Converts a temperature from Fahrenheit to Celsius.
     *
     * @param fahrenheit The temperature in Fahrenheit.
     * @return The temperature in Celsius.
     */
    fun fahrenheitToCelsius(fahrenheit: Double): Double {
        return fahrenheit * FAHRENHEIT_TO_CELSIUS_CONVERSION_FACTOR
    }
}
```

Prompt:
```
fun main() = runBlocking {
    launch {
        delay(200L)
        println("Task from runBlocking")
    }
    coroutineScope {
        launch {
            delay(500L)
            println("Task from nested launch")
        }
        delay(100L)
        println("Task from coroutine scope")
    }
}
```
Response:
```
/** A simple example of coroutines in Kotlin. */
fun main() = runBlocking {
    launch {
        delay(200L)
        println("Task from runBlocking")
    }
    coroutineScope {
        launch {
            delay(500L)
            println("Task from nested launch")
        }
        delay(100L)
        println("Task from coroutine scope")
    }
}
```

Prompt:
```
data class RateLimits(
    val completionsPerHour: Int,
    val transformationsPerHour: Int,
)
```
Response:
```
/**
 * Represents rate limits.
 * @property completionsPerHour The maximum number of completions per hour.
 * @property transformationsPerHour The maximum number of transformations per hour.
 */
data class RateLimits(
    val completionsPerHour: Int,
    val transformationsPerHour: Int,
)
```

"""
  }
  /**
   * Keeping this gate to Kotlin and Java matters, because getQueryPrefix and getPreamble send any
   * language that is not Java down the Kotlin path.
   */
  override fun isSupportedLanguage(project: Project, language: MimeType) =
    isKotlin(language) || isJava(language)

  override fun getQueryPrefix(project: Project, language: MimeType): String {
    // For example, a Java MIME type gets the JavaDoc line, and a Kotlin one gets the KDoc line.
    return if (isJava(language)) {
      "Add JavaDoc to the following code:"
    }
    else {
      "Add KDoc documentation to the following code:"
    }
  }

  override fun getPreamble(language: MimeType): String {
    // Uses the same isJava test as getQueryPrefix, so the instruction and the examples always name
    // the same doc style.
    return if (isJava(language)) DOCUMENT_JAVA_CODE_PREAMBLE else DOCUMENT_KOTLIN_CODE_PREAMBLE
  }
}
