/*
 * Holds two texts, their line diff and counts; toString prints counts first.
 */
package com.android.studio.ml.bot.agents.tools

data class Diff(
    val before: String,
    val after: String,
    val diff: String,
    val plus: Int,
    val minus: Int,
) {
    override fun toString() = """
-$minus +$plus

$diff
    """.trim()
}
