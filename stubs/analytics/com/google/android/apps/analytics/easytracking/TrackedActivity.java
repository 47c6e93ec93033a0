package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

/**
 * Stand-in for the Google Analytics easy-tracking library's activity base class: a plain
 * Activity, since the stand-in tracker sends nothing.
 */
public class TrackedActivity extends Activity {
}
