package dev.ellenor.app

/** Focus target: the start, regroup, a friend by index, or the route. */
sealed interface Target {
    data object Start : Target
    data object Regroup : Target
    /**
     * Data class: Friend targets with equal index compare equal.
     */
    data class Friend(val index: Int) : Target
    data object Route : Target
}
