package com.evvabex.activity.view.webtranslate

import com.evvabex.activity.popupwindow.WebBuyVipWindow

/**
 * Listener that keeps the default behaviour of [WebBuyVipWindow.GiveUpListener].
 */
class DictPopupAdapter internal constructor(layout: WebTranslateLayoutV2): WebBuyVipWindow.GiveUpListener() {
                /**
                 * The layout reference is held but no behaviour is overridden.
                 */
                private val v = layout
}
