/*
 * Runs the onPointeEffect hook and shows the share reward toast on the first resume after
 * setToShare. The request flag is then cleared, so this happens only once per request.
 */
package com.evvabex.activity.common;

import com.evvabex.activity.utils.ToastUtils;

public class BaseShareActivity extends BaseActivity {

    protected boolean shareRequested;
    protected int shareType;

    public void onPointeEffect() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shareRequested) {
            shareRequested = false;
            onPointeEffect();
            ToastUtils.showShareAddCmoneyToast(getBaseContext(), shareType);
        }
    }

    public void setToShare(int shareType) {
        shareRequested = true;
        this.shareType = shareType;
    }
}
