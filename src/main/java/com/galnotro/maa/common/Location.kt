package com.galnotro.maa.common

/**
 * A programme filter choice: a room by id and name; a null id stands for any room.
 */
typealias Location = IdNamePair
