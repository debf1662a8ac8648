/*
 * Lists the activity types, each with a display label and an icon string.
 */
package com.weltaro

enum class Sport(val label: String, val icon: String) {
    WALK("Caminar", ""),
    RUN("Correr", ""),
    BIKE("Bici", "")
}
