/*
 * Pairs a board id with its rectangle, compared by value.
 */
package com.beldavel.libs.myknn.sar

import com.beldavel.libs.mykcv.geometry.Rect2d

data class SarBoxMatch(val bid: Int, val rect: Rect2d)
