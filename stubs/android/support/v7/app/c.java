/*
 * Stand-in for the support library's AlertDialog under the shrunk name c, with its builder c.a,
 * as the gallery calls them. It hands on to the real AlertDialog.Builder of appcompat-v7 27.0.2.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class c {

  public static class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
      builder = new AlertDialog.Builder(context);
    }

    /** The message. */
    public a b(CharSequence message) {
      builder.setMessage(message);
      return this;
    }

    /** The positive button. */
    public a a(DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(android.R.string.ok, listener);
      return this;
    }

    /** The negative button. */
    public a b(DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(android.R.string.cancel, listener);
      return this;
    }

    /** The dialog. */
    public AlertDialog a() {
      return builder.create();
    }
  }
}
