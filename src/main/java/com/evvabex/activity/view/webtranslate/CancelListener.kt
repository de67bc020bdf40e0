/*
 * Gives LoginPromptPopup a listener whose cancel callback does nothing.
 */
package com.evvabex.activity.view.webtranslate

import popup.LoginPromptPopup

/**
 * Listener that ignores cancelling.
 */
class CancelListener internal constructor(): LoginPromptPopup.LoginPromptListener {
                override fun onCancel() {}
}
