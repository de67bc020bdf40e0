/*
 * The two sizes that the address bar switches between.
 */
package addressbar

/** Expanded (full bar) or collapsed (small title pill) address bar. */
enum class DisplayState {
    EXPANDED,
    COLLAPSED
}
