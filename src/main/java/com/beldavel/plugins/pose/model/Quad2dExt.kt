/*
 * Serializes a quad as four corner maps keyed tl, tr, br and bl.
 */
package com.beldavel.plugins.pose.model

import com.beldavel.libs.mykcv.geometry.Quad2d

fun Quad2d.toJson() = mapOf(
    "tl" to tl.toJson(),
    "tr" to tr.toJson(),
    "br" to br.toJson(),
    "bl" to bl.toJson()
)
