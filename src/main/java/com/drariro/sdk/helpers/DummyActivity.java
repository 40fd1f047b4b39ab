package com.drariro.sdk.helpers;

import android.app.Activity;

/**
 * The activity LaunchOptions.createDefault opens from the VPN notification when the app names none.
 */
public class DummyActivity extends Activity {
}
