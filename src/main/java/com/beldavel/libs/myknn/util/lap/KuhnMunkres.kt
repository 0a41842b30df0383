/*
 * Solves linear sum assignment on a dense float cost matrix by shortest augmenting paths with row
 * and column potentials. The constructor validates and copies the matrix, transposing it so rows
 * never outnumber columns and negating it when maximizing. solve adds one row at a time via
 * augmentingPath, whose shortestPathCosts, path and visited flags solve then reads to update
 * potentials and flip assignments.
 */
package com.beldavel.libs.myknn.util.lap

import com.beldavel.libs.myknn.util.Ptr
import org.ejml.data.FMatrixRMaj
import org.ejml.dense.row.CommonOps_FDRM
import java.util.TreeMap

class KuhnMunkres(val origin: FMatrixRMaj, maximize: Boolean = false) {
    private val transpose: Boolean
    private val cost: FMatrixRMaj
    private val numRows: Int
    private val numCols: Int
    private val rowPotentials: FloatArray
    private val colPotentials: FloatArray
    private val shortestPathCosts: FloatArray
    private val path: IntArray
    private val col4row: IntArray
    private val row4col: IntArray
    private val visitedRows: BooleanArray
    private val visitedCols: BooleanArray

    init {
        val rows = origin.numRows
        val cols = origin.numCols
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                val v = origin[r, c]
                require(!v.isNaN() && !v.isInfinite()) { "Invalid cost matrix" }
            }
        }
        // After transposing, every row can get a distinct column.
        transpose = cols < rows
        val temp = origin.copy()
        if (transpose) {
            CommonOps_FDRM.transpose(origin, temp)
        }
        if (maximize) {
            CommonOps_FDRM.scale(-1f, temp)
        }
        cost = temp
        numRows = cost.numRows
        numCols = cost.numCols


        rowPotentials = FloatArray(numRows)
        colPotentials = FloatArray(numCols)
        shortestPathCosts = FloatArray(numCols)
        path = IntArray(numCols)
        col4row = IntArray(numRows)
        row4col = IntArray(numCols)
        path.fill(-1)
        col4row.fill(-1)
        row4col.fill(-1)
        visitedRows = BooleanArray(numRows)
        visitedCols = BooleanArray(numCols)
    }

    /**
     * Returns origin's row-to-column indices, sorted by row. Example: cost [[4,1],[2,3]] gives row
     * 0 column 1 at cost 1, then row 1 free column 0 at cost 2, so {0=1, 1=0}, total 3.
     */
    fun solve(): Map<Int, Int> { // returns col4row
        var curRow = 0
        while (curRow < numRows) {
            val pMinVal = Ptr(0f)
            val sink = augmentingPath(curRow, pMinVal)
            check(sink >= 0) { "infeasible cost matrix" }

            // update dual variables
            val minVal = pMinVal.value.toDouble()
            // Shifting potentials by minVal minus each visited node's path cost keeps reduced
            // costs non-negative.
            rowPotentials[curRow] += minVal.toFloat()
            for (i in 0 until numRows) {
                if (visitedRows[i] && i != curRow) {
                    rowPotentials[i] += (minVal - shortestPathCosts[col4row[i]]).toFloat()
                }
            }
            for (j in 0 until numCols) {
                if (visitedCols[j]) {
                    colPotentials[j] -= (minVal - shortestPathCosts[j]).toFloat()
                }
            }

            // augment previous solution
            var j = sink
            // Walks back from sink: each column takes the row that reached it, and that row's
            // former column is reassigned next, until curRow is reached.
            while (true) {
                val i = path[j]
                row4col[j] = i
                val temp = col4row[i]
                col4row[i] = j
                j = temp
                if (i == curRow) {
                    break
                }
            }
            curRow++
        }
        val res = TreeMap<Int, Int>()
        // Transposed rows are origin's columns, so keys and values swap back.
        if (transpose) {
            for (i in 0 until numRows) {
                val col = col4row[i]
                res[col] = i
            }
        } else {
            for (row in 0 until numRows) {
                res[row] = col4row[row]
            }
        }
        return res
    }

    /**
     * finds shortest path (minimal total cost) from row to free column
     * @param row starting row
     * @param pMinVal receives the minimal path cost
     * @return the free column reached, or -1 if there is none
     */
    private fun augmentingPath(row: Int, pMinVal: Ptr<Float>): Int {
        // Dijkstra-style search: remaining lists unvisited columns; shortestPathCosts[j] holds the
        // cheapest reduced-cost path to j, path[j] its last row.
        var curRow = row
        val remaining = IntArray(numCols) { it }
        var remainingCount = numCols
        visitedRows.fill(false)
        visitedCols.fill(false)
        shortestPathCosts.fill(Float.POSITIVE_INFINITY)

        var lowest = 0f
        var sink = -1
        while (sink == -1) {
            visitedRows[curRow] = true
            var minVal = Float.POSITIVE_INFINITY
            var index = -1
            for (it in 0 until remainingCount) {
                val j = remaining[it]
                val reducedCost =
                    lowest + cost[curRow, j] - rowPotentials[curRow] - colPotentials[j]
                if (reducedCost < shortestPathCosts[j]) {
                    path[j] = curRow
                    shortestPathCosts[j] = reducedCost
                }

                // find minimum cost path
                val c = shortestPathCosts[j]
                // On ties a free column wins, ending the search sooner.
                if (c < minVal || (c == minVal && row4col[j] == -1)) {
                    minVal = c
                    index = it
                }
            }
            if (minVal == Float.POSITIVE_INFINITY) {
                return -1
            }
            lowest = minVal
            val j = remaining[index]
            // A free column ends the search; an assigned one continues from the row holding it.
            if (row4col[j] == -1) {
                sink = j
            } else {
                curRow = row4col[j]
            }
            visitedCols[j] = true
            // fast remove item
            remainingCount--
            remaining[index] = remaining[remainingCount]
        }
        pMinVal.value = lowest

        return sink
    }

    companion object {
        fun linearSumAssignment(origin: FMatrixRMaj, maximize: Boolean = false): Map<Int, Int> {
            return KuhnMunkres(origin, maximize).solve()
        }
    }
}
