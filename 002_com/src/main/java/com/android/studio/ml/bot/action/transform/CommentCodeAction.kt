/*
 * Defines an editor action that asks the model to add comments to selected Kotlin or Java code. It
 * does this through three overrides passed to TransformCodeAction: a language filter, a fixed
 * query prefix and a fixed preamble. None of the overrides reads its project argument, and only
 * the filter looks at the language. As a result, every supported selection gets the same
 * instruction text. The preamble is a compile-time constant in the companion object and holds
 * worked examples of the expected input and output.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.bot.parse.MimeType
import com.android.studio.ml.bot.parse.isJava
import com.android.studio.ml.bot.parse.isKotlin
import com.intellij.openapi.project.Project

/** Asks the model to add comments to selected Kotlin or Java code. */
class CommentCodeAction : TransformCodeAction() {
    /** True if the language is Kotlin or Java. */
    override fun isSupportedLanguage(project: Project, language: MimeType) =
        isKotlin(language) || isJava(language)

    /**
     * Neither parameter is read, so the prefix is identical for every project and language. It
     * ends with a colon and no trailing space or newline, so any separator between it and the
     * selected code has to come from whatever combines them.
     */
    override fun getQueryPrefix(project: Project, language: MimeType) =
        "Add comments to the following code:"

    /**
     * Returns the same constant for every language. The text speaks of Kotlin or Java code, which
     * matches the only languages isSupportedLanguage admits.
     */
    override fun getPreamble(language: MimeType) = COMMENT_CODE_PREAMBLE

    /**
     * Keeping the preamble in the companion object makes it a single class-level constant,
     * reachable as CommentCodeAction.COMMENT_CODE_PREAMBLE without creating an action instance.
     */
    companion object {
        /**
         * This is a few-shot preamble built only from string literals joined with plus, which
         * Kotlin folds into one compile-time constant as const val requires. It opens with two
         * lines of instructions. It then gives two examples, each a Prompt: line with a fenced
         * code block, followed by a Response: line with the same code plus comments: first a small
         * gcd function, then a Compose image function. Every line ends in an explicit newline, and
         * the string closes with a blank line after the last fence, so anything appended starts on
         * a fresh paragraph.
         */
        const val COMMENT_CODE_PREAMBLE =
            "You are provided with Kotlin or Java code blocks, and output the same same code with comments interspersed explaining\n" +
            "what the code does and how it works. Do not alter the code itself, only add comments.\n" +
            "\n" +
            "Prompt:\n" +
            "```\n" +
            "fun gcd(num1: Int, num2: Int): Int {\n" +
            "    var a = num1\n" +
            "    var b = num2\n" +
            "    var r = a % b\n" +
            "    while (r != 0) {\n" +
            "        a = b\n" +
            "        b = r\n" +
            "        r = a % b\n" +
            "    }\n" +
            "    return b\n" +
            "}\n" +
            "```\n" +
            "Response:\n" +
            "```\n" +
            "fun gcd(num1: Int, num2: Int): Int {\n" +
            "    var a = num1 // Store the first number in a\n" +
            "    var b = num2 // Store the second number in b\n" +
            "    var r = a % b // Calculate the remainder of a divided by b\n" +
            "    // Repeat until the remainder becomes 0\n" +
            "    while (r != 0) {\n" +
            "        a = b // Assign the value of b to a\n" +
            "        b = r // Assign the value of r to b\n" +
            "        r = a % b // Calculate the new remainder and update r\n" +
            "    }\n" +
            "    return b // Return the final value of b, which is the GCD\n" +
            "}\n" +
            "```\n" +
            "\n" +
            "Prompt:\n" +
            "```\n" +
            "@Composable\n" +
            "fun PokemonImage(\n" +
            "    modifier: Modifier = Modifier,\n" +
            "    image: Int,\n" +
            "    description: String? = null,\n" +
            "    tint: Color? = null\n" +
            ") {\n" +
            "    CoilImage(\n" +
            "        imageModel = { artworkUrl(image) },\n" +
            "        previewPlaceholder = placeholderPokemonImage(image),\n" +
            "        loading = {\n" +
            "            CircularProgressIndicator()\n" +
            "        },\n" +
            "        success = { imageState ->\n" +
            "            imageState.drawable?.let { img ->\n" +
            "                Image(\n" +
            "                    bitmap = img.toBitmap().asImageBitmap(),\n" +
            "                    contentDescription = description,\n" +
            "                    modifier = Modifier.matchParentSize(),\n" +
            "                    colorFilter = tint?.let { ColorFilter.tint(it) }\n" +
            "                )\n" +
            "            }\n" +
            "        },\n" +
            "        modifier = modifier\n" +
            "    )\n" +
            "}\n" +
            "```\n" +
            "Response:\n" +
            "```\n" +
            "@Composable\n" +
            "fun PokemonImage(\n" +
            "    modifier: Modifier = Modifier,\n" +
            "\n" +
            "    image: Int,\n" +
            "\n" +
            "    // A description of the Pokemon.\n" +
            "    description: String? = null,\n" +
            "\n" +
            "    // The color to tint the image with.\n" +
            "    tint: Color? = null\n" +
            ") {\n" +
            "    // Load the image from the specified URL.\n" +
            "    CoilImage(\n" +
            "        // The URL of the image.\n" +
            "        imageModel = { artworkUrl(image) },\n" +
            "\n" +
            "        // A placeholder image to show while the image is loading.\n" +
            "        previewPlaceholder = placeholderPokemonImage(image),\n" +
            "\n" +
            "        // A loading indicator to show while the image is loading.\n" +
            "        loading = {\n" +
            "            CircularProgressIndicator()\n" +
            "        },\n" +
            "\n" +
            "        // A function to call when the image is loaded.\n" +
            "        success = { imageState ->\n" +
            "            // Get the Drawable object for the image.\n" +
            "            val img = imageState.drawable\n" +
            "\n" +
            "            // Convert the Drawable object to a Bitmap object.\n" +
            "            val bitmap = img.toBitmap()\n" +
            "\n" +
            "            // Convert the Bitmap object to an ImageBitmap object.\n" +
            "            val imageBitmap = bitmap.asImageBitmap()\n" +
            "\n" +
            "            // Create an Image object with the image data.\n" +
            "            Image(\n" +
            "                // The image data.\n" +
            "                bitmap = imageBitmap,\n" +
            "\n" +
            "                // A description of the image.\n" +
            "                contentDescription = description,\n" +
            "\n" +
            "                // The modifier to apply to the image.\n" +
            "                modifier = Modifier.matchParentSize(),\n" +
            "\n" +
            "                // A color filter to apply to the image.\n" +
            "                colorFilter = tint?.let { ColorFilter.tint(it) }\n" +
            "            )\n" +
            "        },\n" +
            "\n" +
            "        // The modifier to apply to the image.\n" +
            "        modifier = modifier\n" +
            "    )\n" +
            "}\n" +
            "```\n" +
            "\n"
    }
}
