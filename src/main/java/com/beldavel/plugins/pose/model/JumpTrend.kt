/*
 * Three trend values, declared in the order UP, STAY, DOWN.
 */
package com.beldavel.plugins.pose.model

enum class JumpTrend {
    UP, STAY, DOWN
}
