/*
 * Stand-in for the activity that hosts the Unity player (the engine is not rebuilt here): a plain
 * Activity, so that UnityToAndroidActivity starts like any other.
 */
package com.elririo.bluetoothconnect.unity;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
