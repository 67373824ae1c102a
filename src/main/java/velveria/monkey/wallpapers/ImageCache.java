package velveria.monkey.wallpapers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drawables decoded from the app's assets, kept by asset path. A miss is decoded off the main
 * thread and handed to its callback on the main thread.
 */
public final class ImageCache {
  private static ImageCache instance;
  private final Context context;
  private final Map<String, BitmapDrawable> drawables = new HashMap<>();
  /**
   * One thread, so decodes run one at a time in the order they were asked for.
   */
  private final ExecutorService loader = Executors.newSingleThreadExecutor();
  private final Handler mainThread = new Handler(Looper.getMainLooper());

  private ImageCache(Context context) {
    this.context = context;
  }

  public static synchronized ImageCache getInstance(Context context) {
    // One cache for each application: a new one starts empty.
    if (instance == null || instance.context != context.getApplicationContext()) {
      // Holds the application context, so the static instance keeps no activity alive.
      instance = new ImageCache(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Returns the cached drawable, or null after starting a load that ends in the callback.
   */
  public BitmapDrawable getDrawable(final String assetPath, final ImageLoadCallback callback) {
    // Entries are only put from the main thread (posted below), so callers on the main thread need
    // no lock.
    BitmapDrawable drawable = drawables.get(assetPath);
    if (drawable == null) {
      // Two requests for one path before it loads both decode it, and both callbacks run.
      loader.execute(() -> {
        final BitmapDrawable loaded = load(assetPath);
        mainThread.post(() -> {
          // A failed load is not cached, so the next request tries again; the callback still gets
          // null.
          if (loaded != null) {
            drawables.put(assetPath, loaded);
          }
          callback.onImageLoaded(loaded);
        });
      });
    }
    return drawable;
  }

  private BitmapDrawable load(String assetPath) {
    try (InputStream in = context.getAssets().open(assetPath)) {
      return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
}
