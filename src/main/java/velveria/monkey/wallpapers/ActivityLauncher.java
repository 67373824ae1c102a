/*
 * Hands an intent to an activity's startActivity, adding and checking nothing.
 */
package velveria.monkey.wallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public final class ActivityLauncher {

  public static void start(Activity activity, Intent intent) {
    activity.startActivity(intent);
  }
}
