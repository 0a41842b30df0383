package com.beldavel.libs.mykcv.core

/**
 * Corners are listed clockwise starting from top left.
 */
enum class Corner {
    TL,  // Top Left
    TR,  // Top Right
    BR,  // Bottom Right
    BL   // Bottom Left
}
