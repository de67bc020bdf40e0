/*
 * Declares the callbacks a web translation container handles: creating, updating, selecting and
 * closing tabs described by WebContainerTabInfo, going home, finding the visible
 * WebTranslationFragmentV2, restoring and saving state, teardown, scrolling and adding collected
 * content.
 */
package com.evvabex.activity.interpreter.webcontainer;

import android.os.Bundle;

import com.evvabex.activity.fragment.WebTranslationFragmentV2;
import com.evvabex.activity.model.WebContainerTabInfo;

public interface IWebContainer {

    void onTabCreate(WebContainerTabInfo tab, boolean selected);

    void updateWebTab(WebContainerTabInfo tab);

    void onTabClose(WebContainerTabInfo tab);

    void onTabSelected(WebContainerTabInfo toSelected);

    void onCloseAllTabs();

    void onTabGoHome(String tabId);

    WebTranslationFragmentV2 findVisibleFragment();

    void onRestoreTabCache();

    void onSaveInstanceState(Bundle outState);

    void onDestroy();

    void onScrollBottom();

    void addCollection(String content);
}
