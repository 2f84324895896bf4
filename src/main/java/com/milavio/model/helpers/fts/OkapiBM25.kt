/*
 * Computes an Okapi BM25 relevance score for one column from an SQLite FTS matchinfo array in
 * "pcnalx" layout, summed over all query phrases.
 */
package com.milavio.model.helpers.fts

import kotlin.math.ln

class OkapiBM25 {

    companion object {
        fun score(matchinfo: Array<Int>, column: Int, b: Double = 0.75, k1: Double = 1.2): Double {
            val p = matchinfo[0]
            val c = matchinfo[1]
            val N = matchinfo[2].toDouble()
            val avgdl = matchinfo[3 + column].toDouble()
            val D = matchinfo[3 + c + column].toDouble()
            var score = 0.0
            // Each phrase takes 3*c values. For the chosen column, the first is the hits in this
            // row and the third is the number of rows containing the phrase; with c=2, phrase 1
            // and column 1, these are indices 10 and 12.
            for (i in 1..p) {
                val X = matchinfo[3 + 2 * c + 3 * (i - 1) * c + 3 * column].toDouble()
                val n = matchinfo[3 + 2 * c + 3 * (i - 1) * c + 3 * column + 2].toDouble()
                // Adding 1 inside ln keeps idf non-negative even for phrases found in most rows.
                val idf = ln(1 + (N - n + 0.5) / (n + 0.5))
                score += idf * (X * (k1 + 1) / (X + k1 * (1 - b + b * D / avgdl)))
            }
            return score
        }
    }

}
