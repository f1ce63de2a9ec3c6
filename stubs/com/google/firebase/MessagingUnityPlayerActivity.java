package com.google.firebase;

import android.app.Activity;

/**
 * Stand-in for Firebase's Unity player activity: a plain Activity, as the Unity engine it would
 * host isn't rebuilt here.
 */
public class MessagingUnityPlayerActivity extends Activity {
}
