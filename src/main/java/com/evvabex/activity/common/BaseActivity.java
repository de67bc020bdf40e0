/*
 * Base activity that only narrows findViewById to a non-null result type for its callers; the
 * lookup itself is AppCompatActivity's own.
 */
package com.evvabex.activity.common;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/** Base class of the app's activities. */
public class BaseActivity extends AppCompatActivity {

    /** Same lookup; the Kotlin callers take the view as found (no null check). */
    @NonNull
    @Override
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }
}
