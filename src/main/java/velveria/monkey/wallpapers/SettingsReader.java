package velveria.monkey.wallpapers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings from its default shared preferences.
 */
public final class SettingsReader {

  /**
   * 0 = list, 1 = grid (the default).
   */
  public static int getGridSetting(Context context) {
    // A missing key reads as 1, so a fresh install shows the grid.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt("grid_setting", 1);
  }
}
