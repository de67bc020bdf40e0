package com.evvabex.activity.common;

import androidx.appcompat.app.AppCompatActivity;

/** Base class of the app's activities. */
public class BaseActivity extends AppCompatActivity {
}
