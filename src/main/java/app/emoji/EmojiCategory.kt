/*
 * Nine groups; each constant has an entry in EmojiRepository's map.
 */
package app.emoji

/** The groups of the emoji picker, in the order of its tabs. */
enum class EmojiCategory {
    SMILEYS, PEOPLE, NATURE, FOODS, ACTIVITY, PLACES, OBJECTS, SYMBOLS, FLAGS
}
