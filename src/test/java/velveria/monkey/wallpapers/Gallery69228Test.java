package velveria.monkey.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class Gallery69228Test {
  /** The placeholder thumbnails' colours, in the order of Gallery69228_photo_index_files. */
  private static final int[] THUMBNAIL_COLOURS = { 0xFF8080, 0x80FF80, 0x8080FF };
  /** The placeholder photos' colours, in the order of Gallery69228_photo_files. */
  private static final int[] PHOTO_COLOURS = { 0xC00000, 0x008000, 0x0000C0 };
  private static final String THUMBNAIL_PATH = "Gallery69228/gallery_512041_374273_69228/";

  /** Starts the launcher activity that the manifest declares. */
  private static Gallery69228 startGallery() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, 0);
    assertEquals(1, launchers.size());
    Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
    return (Gallery69228) Robolectric.buildActivity(launcher.asSubclass(Gallery69228.class), main)
        .setup().get();
  }

  /** Runs the main thread's queue until the condition holds, as background loads post to it. */
  private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private static void assertColour(int rgb, Drawable drawable) {
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    for (int shift = 0; shift <= 16; shift += 8) {
      assertEquals(rgb >> shift & 0xFF, pixel >> shift & 0xFF, 8);
    }
  }

  private static ImageView thumbnail(RecyclerView grid, int position) {
    return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
  }

  @Test
  public void opensTheGalleryWithItsTitleAndOneThumbnailPerEntry() throws Exception {
    Gallery69228 gallery = startGallery();
    assertEquals("Monkey Wallpapers", gallery.getSupportActionBar().getTitle());
    RecyclerView grid = gallery.findViewById(R.id.recycler);
    assertEquals(THUMBNAIL_COLOURS.length, grid.getAdapter().getItemCount());
    idleUntil(() -> {
      for (int i = 0; i < THUMBNAIL_COLOURS.length; i++) {
        if (thumbnail(grid, i).getDrawable() == null) {
          return false;
        }
      }
      return true;
    });
    for (int i = 0; i < THUMBNAIL_COLOURS.length; i++) {
      assertColour(THUMBNAIL_COLOURS[i], thumbnail(grid, i).getDrawable());
    }
  }

  @Test
  @Config(qualifiers = "w560dp-h315dp-mdpi")
  public void theGridTakesItsColumnsAndCellSizeFromTheDisplay() throws Exception {
    // A third of 315 is 105; 560 / 105 = 5.33 rounds up to 6 columns of 560 / 6 = 93.
    RecyclerView grid = startGallery().findViewById(R.id.recycler);
    assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    assertEquals(93, thumbnail(grid, 0).getLayoutParams().width);
    assertEquals(93, thumbnail(grid, 0).getLayoutParams().height);
  }

  @Test
  public void aLoadThatReportsAfterItsViewWasBoundAgainIsDropped() throws Exception {
    RecyclerView grid = startGallery().findViewById(R.id.recycler);
    idleUntil(() -> thumbnail(grid, 2).getDrawable() != null);
    Drawable third = thumbnail(grid, 2).getDrawable();
    // The third cell's view is bound to the first photo, which the cache holds by now.
    grid.getAdapter().onBindViewHolder(grid.findViewHolderForAdapterPosition(2), 0);
    new ImageLoadCallback(thumbnail(grid, 2), THUMBNAIL_PATH + "photo3_thumb.jpg")
        .onImageLoaded((BitmapDrawable) third);
    assertColour(THUMBNAIL_COLOURS[0], thumbnail(grid, 2).getDrawable());
  }

  @Test
  public void tappingAThumbnailOpensThatPhotoAndUpGoesBack() throws Exception {
    Gallery69228 gallery = startGallery();
    assertFalse(upShown(gallery));
    RecyclerView grid = gallery.findViewById(R.id.recycler);
    grid.findViewHolderForAdapterPosition(1).itemView.performClick();
    Intent started = shadowOf(gallery).getNextStartedActivity();
    assertEquals("velveria.monkey.wallpapers.Gallery69228_Content",
        started.getComponent().getClassName());
    assertEquals(1, started.getIntExtra("index_position", -1));

    AndromoActivity content = (AndromoActivity) Robolectric.buildActivity(
        Class.forName(started.getComponent().getClassName()).asSubclass(AndromoActivity.class),
        started).setup().get();
    ImageView photo = content.findViewById(R.id.photo);
    idleUntil(() -> photo.getDrawable() != null);
    assertColour(PHOTO_COLOURS[1], photo.getDrawable());
    assertTrue(upShown(content));
    // Up goes to the parent that the manifest names.
    assertEquals(Gallery69228.class.getName(),
        content.getSupportParentActivityIntent().getComponent().getClassName());
  }

  private static boolean upShown(AndromoActivity activity) {
    return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
  }
}
