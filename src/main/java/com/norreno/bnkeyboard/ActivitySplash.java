package com.norreno.bnkeyboard;

import android.app.Activity;

/**
 * The keyboard's settings entry, started by the settings button and named in method.xml.
 */
public class ActivitySplash extends Activity {
}
