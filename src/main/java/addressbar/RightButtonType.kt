/*
 * Four actions; the chosen one is passed to onRightButtonClick.
 */
package addressbar

/** What the address bar's right button does (setting "browser_address_bar_right_button"). */
enum class RightButtonType {
    REFRESH,
    ALL_TABS,
    HISTORY,
    ADJUST_TRANS
}
