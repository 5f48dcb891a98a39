/*
 * Mutable data holder grouping four values of independent types together.
 */
package com.galnotro.maa.ui.fragments.events

data class Tuple4<A, B, C, D>(var _1: A, var _2: B, var _3: C, var _4: D)
