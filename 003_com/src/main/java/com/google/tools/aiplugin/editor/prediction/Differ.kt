/*
 * Computes text differences at two levels: lines of two texts are paired by a banded alignment
 * that scores each pair by Levenshtein distance, and each paired line is then diffed token by
 * token with a Myers-style shortest edit script. calculateLineActions drives this by splitting
 * both texts with splitWithNewLines, calling bestPairing, emitting deletions and additions for
 * unpaired lines, and running tokenize and shortestEditScript on each pair. bestEditScript numbers
 * those actions by old-text line, and diffToEditScript does so per Diff chunk. No state is kept
 * between calls.
 */
package com.google.tools.aiplugin.editor.prediction

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object Differ {

    /**
     * Myers' greedy search: for each edit count d it extends every diagonal k = x - y of matching
     * parity as far as equal tokens allow, with v holding the furthest x per diagonal, and hands
     * the first PathNode chain reaching (n, m) to backtrackPath.
     */
    fun shortestEditScript(a: List<String>, b: List<String>): List<Delta> {
        val n = a.size
        val m = b.size
        val max = n + m
        val v = IntArray(2 * max + 2) // offset for negative indices: v[max + k]
        val stateMap = mutableMapOf<Int, PathNode>()
        var finalState: PathNode? = null
        var d = 0

        // Calculate paths
        while (d <= max && finalState == null) {
            var k = -d
            while (k <= d) {
                val vIdx = k + max
                // Step down (insert from b) from diagonal k+1 when forced at k = -d or when that
                // diagonal reaches further, otherwise step right (delete from a) from k-1; for d =
                // 0, v[max + 1] is still 0, so the walk starts at (0, 0).
                val x = if (k == -d || (k != d && v[vIdx - 1] < v[vIdx + 1])) v[vIdx + 1] else v[vIdx - 1] + 1
                val y = x - k
                val px = if (k == -d || (k != d && v[vIdx - 1] < v[vIdx + 1])) v[vIdx + 1] else v[vIdx - 1]
                val pk = if (x == px) k + 1 else k - 1
                // The node just after the single edit step links to the previous round's snake end
                // on diagonal pk, so the chain alternates edit points and snake ends.
                val previousState = PathNode(x, y, stateMap[pk + max])
                var x2 = x
                var y2 = y

                // Follow diagonal
                while (x2 < n && y2 < m && a[x2] == b[y2]) {
                    x2++
                    y2++
                }

                v[vIdx] = x2
                stateMap[vIdx] = PathNode(x2, y2, previousState)
                // d = n + m always reaches this point, so finalState is non-null once the outer
                // loop ends.
                if (x2 >= n && y2 >= m) {
                    finalState = stateMap[vIdx]
                    break
                }

                k += 2 // Only diagonals with the same parity as d
            }
            d++
        }

        // Backtrack path
        return backtrackPath(finalState!!, a, b)
    }

    /**
     * Delta offsets are character positions in the concatenation of a; deletions and additions
     * with no equal token between them merge into one Delta. Example: a = [x, " ", y], b = [x, "
     * ", z] gives Delta(2, "y", "z"), since x and the space move the offset to 2.
     */
    private fun backtrackPath(
        endNode: PathNode?,
        a: List<String>,
        b: List<String>
    ): MutableList<Delta> {
        // Backtrack path into list of x,y coordinates
        // When a step skips more than one column, continue from a copy of the previous node
        val path: MutableList<PathNode> = mutableListOf()
        var node = endNode
        while (node != null) {
            path.add(node)
            node = node.previousPath?.let {
                if (abs(node.x - it.x) > 1) {
                    PathNode(it.x, it.y, it.previousPath)
                } else {
                    it
                }
            }
        }
        path.reverse()

        // Convert x,y path to deltas
        var posA = 0
        var posB = 0
        val deltas = mutableListOf<Delta>()
        var pendingDelta: Delta? = null
        var pendingDeltaOffset = 0

        // Each point follows the previous one by a single deletion or addition, or by a diagonal
        // run of equal tokens consumed by the while loop below.
        for (i in 1 until path.size) {
            val point = path[i]

            // Group diff to one delta
            if (point.x > posA && point.y == posB) {
                // Del
                val pd = pendingDelta ?: Delta(pendingDeltaOffset, "", "")
                pendingDelta = Delta(pd.offset, pd.before + a[posA], pd.after)
                // Only deleted tokens advance the offset, because it counts characters of a.
                pendingDeltaOffset += a[posA++].length
            } else if (point.x == posA && point.y > posB) {
                // Add
                val pd = pendingDelta ?: Delta(pendingDeltaOffset, "", "")
                pendingDelta = Delta(pd.offset, pd.before, pd.after + b[posB++])
            }

            // Equal section
            while (posA < point.x && posB < point.y && a[posA] == b[posB]) {
                pendingDelta?.let {
                    deltas.add(it)
                }
                pendingDelta = null

                pendingDeltaOffset += a[posA].length
                posA++
                posB++
            }
        }

        // Add last delta (if applicable)
        pendingDelta?.let {
            deltas.add(it)
        }

        return deltas
    }

    // Levenshtein distance
    fun distance(a: String, b: String): Int {
        val x = a.length
        val y = b.length
        val dp = Array(x + 1) { IntArray(y + 1) }
        for (i in 0..x) {
            dp[i][0] = i
        }
        for (j in 0..y) {
            dp[0][j] = j
        }
        for (i in 1..x) {
            for (j in 1..y) {
                val focus = if (a[i - 1] == b[j - 1]) 0 else 1
                dp[i][j] = min(dp[i - 1][j] + 1,
                    min(dp[i][j - 1] + 1,
                        dp[i - 1][j - 1] + focus))
            }
        }
        return dp[x][y]
    }

    private enum class PairingPath { NONE, SKIP_A, SKIP_B, MATCH }

    /**
     * Returns the summed match cost and the matched (index in a, index in b) pairs in ascending
     * order. A skip costs nothing but is taken only when strictly cheaper than matching, and lists
     * of equal size are always paired index by index. Example: a = [a, b], b = [b] yields (0, [(1,
     * 0)]), leaving "a" unpaired.
     */
    fun bestPairing(
        a: List<String>,
        b: List<String>
    ): Pair<Int, List<Pair<Int, Int>>> {
        // LCS, modified to use Levenshtein distance and to include more gaps
        val m = a.size
        val n = b.size
        val c = Array(m + 1) { IntArray(n + 1) }
        val p = Array(m + 1) { Array(n + 1) { PairingPath.NONE } }

        for (i in 0..m) {
            // Avoid gaps in start
            c[i][0] = 0
            p[i][0] = PairingPath.SKIP_A
        }
        for (j in 0..n) {
            // Avoid gaps in start
            c[0][j] = 0
            p[0][j] = PairingPath.SKIP_B
        }
        for (i in 1..m) {
            // For m > n, j runs from i - (m - n) to i, otherwise from i to i + (n - m), clipped to
            // 1..n; cells outside this band keep cost 0 and NONE.
            val (x0, x1) = if (m - n > 0) {
                Pair(max(1, i - (m - n)), min(i, n)) // Avoid looking at first column
            } else {
                Pair(i, min(i - (m - n), n))
            }
            for (j in x0..x1) {
                // Match or skip A
                val matchCost = distance(a[i - 1], b[j - 1])
                c[i][j] = c[i - 1][j - 1] + matchCost
                p[i][j] = PairingPath.MATCH // Default path choice

                if (i > j) {
                    // No gap in Y
                    if (c[i - 1][j] < c[i][j]) {
                        // Gap in A
                        check(p[i - 1][j] != PairingPath.NONE)
                        c[i][j] = c[i - 1][j]
                        p[i][j] = PairingPath.SKIP_A
                    }
                } else {
                    // No gap in X
                    if (j > i && c[i][j - 1] < c[i][j]) {
                        // Gap in B
                        check(p[i][j - 1] != PairingPath.NONE)
                        c[i][j] = c[i][j - 1]
                        p[i][j] = PairingPath.SKIP_B
                    }
                }
            }
        }

        // Backtrack best path to find list of mapped indexes
        var score = c[m][n]
        var x = m
        var y = n
        val ret = mutableListOf<Pair<Int, Int>>()
        // Stops at row or column 0, so lines before the first match stay unpaired.
        while (x != 0 && y != 0) {
            when (p[x][y]) {
                PairingPath.SKIP_A -> x--
                PairingPath.SKIP_B -> y--
                PairingPath.MATCH -> {
                    ret.add(Pair(x - 1, y - 1))
                    x--
                    y--
                }
                else -> throw IllegalStateException("Invalid path type")
            }
        }
        return Pair(score, ret.reversed())
    }

    fun diffToEditScript(diff: Diff): EditScript {
        val edits = mutableListOf<LineEdit>()

        diff.chunks.forEach { delta ->
            val before = delta.lines.filter { it.type != LineType.ADDED }.joinToString(separator = "") { it.content }
            val after = delta.lines.filter { it.type != LineType.REMOVED }.joinToString(separator = "") { it.content }

            bestEditScript(before, after).edits.forEach { edit ->
                edits.add(LineEdit(edit.line + maxOf(delta.oldStart, 1) - 1, edit.action))
            }
        }

        return EditScript(edits)
    }

    /**
     * Every line but the last keeps a "\n", and "\r\n" or "\r" breaks come back as "\n": "a\nb\n"
     * gives ["a\n", "b\n"], and "" gives an empty list.
     */
    fun splitWithNewLines(document: String): MutableList<String> {
        val rawLines = document.lines()
        val lines = rawLines.mapIndexed { i, s -> if (i < rawLines.size - 1) s + "\n" else s }
        return lines.toMutableList().apply {
            // String.lines() yields an empty last element after a trailing newline; drop it
            if (rawLines.last() == "") {
                removeLast()
            }
        }
    }

    /**
     * Each delimiter becomes its own token, so joining the tokens restores the text; adjacent
     * delimiters leave an empty token, as "a  b" gives ["a", " ", "", " ", "b"].
     */
    fun tokenize(text: String, delimiters: String): List<String> {
        if (text.isEmpty()) {
            // Empty text has no tokens
            return listOf()
        }
        val tokens = mutableListOf<String>()
        var start = 0
        val delimiterSet = delimiters.toSet()
        for (i in text.indices) {
            if (delimiterSet.contains(text[i])) {
                tokens.add(text.substring(start, i))
                tokens.add(text.substring(i, i + 1))
                start = i + 1
            }
        }
        if (start < text.length) {
            tokens.add(text.substring(start))
        }
        return tokens
    }

    fun bestEditScript(before: String, after: String): EditScript {
        // Convert actions to edits
        val actions = calculateLineActions(before, after)
        val edits = mutableListOf<LineEdit>()
        // Counts 1-based lines of before: deletions and edits consume one and additions do not, so
        // an added line carries the number of the next old line. Unchanged lines are dropped but
        // still counted.
        var lineCounter = 1
        actions.forEach { action ->
            if (action is LineAction.Edit && action.deltas.isEmpty()) {
                // Skip line edits without character granular changes
            } else {
                edits.add(LineEdit(lineCounter, action))
            }
            if (action !is LineAction.Add) {
                lineCounter++
            }
        }
        return EditScript(edits)
    }

    /**
     * Actions come in text order: per pair, unpaired old lines as deletions, then unpaired new
     * lines as additions, then an Edit with refined token deltas; leftovers follow, then lines cut
     * off by the size cap.
     */
    fun calculateLineActions(before: String, after: String): List<LineAction> {

        // Prepare input
        var a = splitWithNewLines(before)
        var b = splitWithNewLines(after)
        // Lines beyond the shorter side plus this gap are not diffed; they become plain deletions or additions
        val textSize = 100
        var pendingLines: List<LineAction> = listOf()
        // Example: 250 old lines against 100 new ones keep 200 for pairing and append indices 200
        // to 249 as deletions.
        if (a.size > b.size + textSize) {
            pendingLines = a.subList(b.size + textSize, a.size).map { LineAction.Delete(it) }
            a = a.subList(0, b.size + textSize)
        } else if (b.size > a.size + textSize) {
            pendingLines = b.subList(a.size + textSize, b.size).map { LineAction.Add(it) }
            b = b.subList(0, a.size + textSize)
        }

        // Run diff algorithm
        val pairs = bestPairing(a, b).second

        // Convert to diff
        val lines = mutableListOf<LineAction>()
        var posX = 0
        var posY = 0
        pairs.forEach { (x, y) ->
            while (posX < x) {
                lines.add(LineAction.Delete(a[posX++]))
            }
            while (posY < y) {
                lines.add(LineAction.Add(b[posY++]))
            }
            val unchanged = a[posX++]
            val changed = b[posY++]
            // Diff the paired lines token by token
            val edits = shortestEditScript(tokenize(unchanged, " (){}\t\n"), tokenize(changed, " (){}\t\n")).map {
                refine(it)
            }
            lines.add(LineAction.Edit(unchanged, changed, edits))
        }
        while (posX < a.size) {
            lines.add(LineAction.Delete(a[posX++]))
        }
        while (posY < b.size) {
            lines.add(LineAction.Add(b[posY++]))
        }

        return lines + pendingLines
    }

}
