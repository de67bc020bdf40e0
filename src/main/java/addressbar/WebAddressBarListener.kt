/*
 * One callback for each tappable part of the bar; onTitleClick may receive a null URL.
 */
package addressbar

/** Clicks of the browser address bar (WebAddressBarView). */
interface WebAddressBarListener {
    fun onLeftButtonClick()

    fun onTitleClick(url: String?)

    fun onReadIconClick()

    fun onRightButtonClick(type: RightButtonType)
}
