/*
 * Close listener for NetworkSpeedPopup that ignores whether settings changed, so closing triggers
 * nothing.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.popupwindow.NetworkSpeedPopup;

public final class PopupCallback implements NetworkSpeedPopup.OnPopupClosedListener {
   PopupCallback() {
   }

   @Override
   public void onPopupClosed(boolean isModified) {
   }
}
