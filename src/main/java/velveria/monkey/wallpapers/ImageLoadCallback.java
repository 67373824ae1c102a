package velveria.monkey.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a drawable that finished loading into its view, unless the view was meanwhile bound to
 * another path (its tag).
 */
public class ImageLoadCallback {
  private final ImageView view;
  private final String path;

  public ImageLoadCallback(ImageView view, String path) {
    this.view = view;
    this.path = path;
  }

  public void onImageLoaded(BitmapDrawable drawable) {
    // A null drawable leaves the view as it is, and the tag check drops results for a path it no
    // longer shows.
    if (drawable != null && path.equals(view.getTag())) {
      view.setImageDrawable(drawable);
    }
  }
}
