package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's launcher activity; the music notification's content intent opens it with a deep link.
 */
public class SplashscreenActivity extends Activity {
}
