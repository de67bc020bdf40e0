/*
 * Only the top and the bottom of the browser page are modelled as bar positions.
 */
package addressbar

/** Where the browser address bar sits (setting "browser_address_bar_position"). */
enum class AddressBarPosition {
    TOP,
    BOTTOM
}
