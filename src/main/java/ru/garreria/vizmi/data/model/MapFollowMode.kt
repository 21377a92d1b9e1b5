/*
 * Lists the two map follow modes, ROTATE and STATIC.
 */
package ru.garreria.vizmi.data.model

enum class MapFollowMode {
    ROTATE,

    STATIC
}
