/*
 * Stand-in for the support library's ContextCompat under the shrunk name a_2 that the gallery
 * calls. It hands on to the real ContextCompat of support-compat 27.0.2.
 */
package android.support.v4.content;

import android.content.Context;

public class a_2 {

  public static int checkSelfPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission);
  }
}
