/*
 * Two constants, DOWN and UP, naming a direction.
 */
package com.galnotro.maa.ui.fragments.events

enum class Direction {
    DOWN,
    UP
}
