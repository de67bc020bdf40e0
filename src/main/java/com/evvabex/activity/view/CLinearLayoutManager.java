/*
 * Adds nothing to LinearLayoutManager: the constructor passes the context, orientation and
 * reverse-layout flag straight through.
 */
package com.evvabex.activity.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** The LinearLayoutManager of the translation lists. */
public class CLinearLayoutManager extends LinearLayoutManager {

    public CLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
