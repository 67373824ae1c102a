package velveria.monkey.wallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * The platform's own wallpaper picker, for where the "set as" chooser can't be used. This app
 * carries no other chooser, so both checks answer false and the gallery writes the wallpaper
 * itself.
 */
public final class WallpaperFallback {

  /**
   * Whether a platform before Gingerbread should still take the chooser.
   */
  public static boolean useChooser() {
    return false;
  }

  public static boolean isAvailable() {
    return false;
  }

  public static void launch(Activity activity) {
    // Throws ActivityNotFoundException where no app handles ACTION_SET_WALLPAPER.
    activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
  }
}
