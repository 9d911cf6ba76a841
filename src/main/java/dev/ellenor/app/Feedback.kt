/*
 * Declares three plain enum constants with no fields or methods; declaration order fixes their
 * ordinals.
 */
package dev.ellenor.app

enum class Feedback {
    ACTION,

    MODE,

    REFUSE
}
