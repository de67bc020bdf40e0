package addressbar

/** Listener type accepted by WebAddressBarView.setOnDisplayStateChangeListener. */
interface DisplayStateChangeListener
