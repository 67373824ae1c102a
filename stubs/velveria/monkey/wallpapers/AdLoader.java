/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, and the ad area stays
 * empty.
 */
package velveria.monkey.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

  public static void loadContentAd(Activity activity, LinearLayout adLayout) {
  }
}
