package com.bravazo.flickfolio;

import android.app.Activity;

/**
 * Activity with no behaviour of its own.
 */
public class GoogleMapActivity extends Activity
{
}
