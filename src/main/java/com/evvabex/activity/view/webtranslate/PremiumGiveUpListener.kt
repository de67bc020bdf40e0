package com.evvabex.activity.view.webtranslate

import com.evvabex.activity.R
import com.evvabex.activity.popupwindow.WebBuyVipWindow
import com.evvabex.activity.utils.DataTrackingUtil

/**
 * Falls back from the premium translator when the user gives it up.
 */
class PremiumGiveUpListener internal constructor(layout: WebTranslateLayoutV2): WebBuyVipWindow.GiveUpListener() {
                private val v = layout

    override fun onGiveUpPremium() {
        // Premium is turned off before reloading so the reloaded page is translated without it.
        v.disablePremium()
        // show a tip on the bottom
        val tip: String =
            v.getResources().getString(R.string.deepseek_remain_zero)
        v.showBottomToastStatic(tip)

        v.reloadWeb2(true)

        // Clearing the last translated state makes the reloaded content translate again rather
        // than be treated as done.
        v.resetLastTranslated()

        DataTrackingUtil.trackSimpleEvent("continue_use_lingocloud_v4")
    }
}
