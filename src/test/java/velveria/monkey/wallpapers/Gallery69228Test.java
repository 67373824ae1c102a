/*
 * Drives the gallery and its photo screen under Robolectric. It checks the grid and its sizing,
 * the background thumbnail and photo loads, the context menu, saving and "set as" with and without
 * storage permission, the direct wallpaper write and sharing through the asset provider. Each test
 * starts the launcher activity that the manifest resolves, then acts on grid cells by adapter
 * position. Loads finish on a background thread and post to the main looper, so tests idle that
 * looper until views have drawables. MediaRows replaces the media store before each test, and
 * WallpaperService's static fields outlive a single test.
 */
package velveria.monkey.wallpapers;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Activities, the main looper and resources are local simulated objects here, so each test idles
 * the looper and clicks views by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class Gallery69228Test {
  /** The placeholder thumbnails' colours, in the order of Gallery69228_photo_index_files. */
  private static final int[] THUMBNAIL_COLOURS = { 0xFF8080, 0x80FF80, 0x8080FF };
  /** The placeholder photos' colours, in the order of Gallery69228_photo_files. */
  private static final int[] PHOTO_COLOURS = { 0xC00000, 0x008000, 0x0000C0 };
  /**
   * The same prefix the photo screen puts before a file name, so paths built here match view tags
   * and cache keys.
   */
  private static final String GALLERY_FOLDER = "Gallery69228/gallery_512041_374273_69228/";

  /**
   * Created fresh before each test; tests seed its paths and read back what the app inserted.
   */
  private MediaRows media;

  /**
   * The media store as the platform keeps it for an app of this target SDK, which names a row's
   * file in _data. Robolectric's own refuses _data, as the platform does for newer apps.
   */
  public static final class MediaRows extends ContentProvider {
    /**
     * A row's id is its index in this list, both for inserted rows and for rows a query returns.
     */
    final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
      // The cursor has the requested columns, but each match adds one value, so only a query
      // projecting a single column fits. selectionArgs[0] is taken as the path looked up. With
      // paths ["…/wallpaper.jpg"], a query for that path gives one row holding 0; duplicates
      // resolve to the first index.
      MatrixCursor rows = new MatrixCursor(projection);
      if (paths.contains(selectionArgs[0])) {
        rows.addRow(new Object[]{ paths.indexOf(selectionArgs[0]) });
      }
      return rows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Only the _data path is kept. The id is the new last index, so after one seeded path the
      // first insert returns row 1.
      paths.add(values.getAsString(MediaStore.Images.Media.DATA));
      return ContentUris.withAppendedId(uri, paths.size() - 1);
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }

  /**
   * The device's wallpaper service, keeping what is written to it. Robolectric's own shadow of it
   * names a class of SDK 36 and can't load on SDK 35.
   */
  @Implements(WallpaperManager.class)
  public static final class WallpaperService {
    /**
     * Bytes of the last stream set; static, so a value from an earlier test stays until
     * overwritten.
     */
    static byte[] written;
    /**
     * While set, every setStream call throws it and writes nothing; a test that sets it must clear
     * it.
     */
    static IOException failure;

    @Implementation
    protected int setStream(InputStream stream, Rect visibleCropHint, boolean allowBackup,
                            int which) throws IOException {
      if (failure != null) {
        throw failure;
      }
      // Reads the whole stream, so the test can compare it byte for byte with the asset.
      written = stream.readAllBytes();
      return 1;
    }
  }

  @Before
  public void setUpMediaStore() {
    // Registers MediaRows under the media store's authority, so the app's resolver calls on
    // MediaStore URIs reach it.
    media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
  }

  /** Starts the launcher activity that the manifest declares. */
  private static Gallery69228 startGallery() throws Exception {
    // Resolving the launcher through the package manager checks the manifest as well as the class.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, 0);
    // Exactly one launcher must be declared.
    assertEquals(1, launchers.size());
    Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
    // asSubclass throws unless the launcher is Gallery69228 or a subclass; setup runs create,
    // start and resume and makes the window visible, so the grid is laid out and its view holders
    // exist.
    return Robolectric.buildActivity(launcher.asSubclass(Gallery69228.class), main)
        .setup().get();
  }

  /** Runs the main thread's queue until the condition holds, as background loads post to it. */
  private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    // Up to 500 rounds of a 10 ms sleep, about five seconds, idling the main looper each time so
    // posted load results run.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Fails the test if the condition never held within the rounds.
    assertTrue(condition.getAsBoolean());
  }

  private static void assertColour(int rgb, Drawable drawable) {
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    // Samples the centre pixel, away from any edge artefacts.
    int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    // Shifts 0, 8 and 16 compare blue, green and red in turn, each within 8 to allow for JPEG
    // error, and alpha is ignored. For 0x80FF80 at shift 8 the expected byte is 0xFF, so 0xF7 to
    // 0x107 passes.
    for (int shift = 0; shift <= 16; shift += 8) {
      assertEquals(rgb >> shift & 0xFF, pixel >> shift & 0xFF, 8);
    }
  }

  private static ImageView thumbnail(RecyclerView grid, int position) {
    // Throws if the position has no view holder, that is, if its cell is not laid out.
    return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
  }

  @Test
  public void opensTheGalleryWithItsTitleAndOneThumbnailPerEntry() throws Exception {
    Gallery69228 gallery = startGallery();
    // The action bar title comes from the app's string resources.
    assertEquals("Monkey Wallpapers", gallery.getSupportActionBar().getTitle());
    RecyclerView grid = gallery.findViewById(R.id.recycler);
    // One adapter item per colour entry, so the colour arrays must grow with the photo lists.
    assertEquals(THUMBNAIL_COLOURS.length, grid.getAdapter().getItemCount());
    // Waits for every cell, since the single loader thread finishes the loads one after another.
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

  /**
   * mdpi makes one dp one pixel, so the expected sizes below are plain pixel counts.
   */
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
    // The third thumbnail must have loaded first, so its drawable can be replayed as a late
    // result.
    idleUntil(() -> thumbnail(grid, 2).getDrawable() != null);
    Drawable third = thumbnail(grid, 2).getDrawable();
    // The third cell's view is bound to the first photo, which the cache holds by now.
    grid.getAdapter().onBindViewHolder(grid.findViewHolderForAdapterPosition(2), 0);
    // A late callback for the third path: the view's tag no longer matches it, so the callback
    // must leave the view alone.
    new ImageLoadCallback(thumbnail(grid, 2), GALLERY_FOLDER + "photo3_thumb.jpg")
        .onImageLoaded((BitmapDrawable) third);
    // The first photo's colour proves the stale drawable was dropped.
    assertColour(THUMBNAIL_COLOURS[0], thumbnail(grid, 2).getDrawable());
  }

  @Test
  public void tappingAThumbnailOpensThatPhotoAndUpGoesBack() throws Exception {
    Gallery69228 gallery = startGallery();
    // The index screen shows no Up, unlike the photo screen checked below.
    assertFalse(upShown(gallery));
    RecyclerView grid = gallery.findViewById(R.id.recycler);
    // A click on the second cell must start the photo screen with position 1.
    grid.findViewHolderForAdapterPosition(1).itemView.performClick();
    Intent started = shadowOf(gallery).getNextStartedActivity();
    assertEquals("velveria.monkey.wallpapers.Gallery69228_Content",
        started.getComponent().getClassName());
    assertEquals(1, started.getIntExtra("index_position", -1));

    // Built from the very intent the tap started, so its extra decides which photo loads.
    AndromoActivity content = Robolectric.buildActivity(
        Class.forName(started.getComponent().getClassName()).asSubclass(AndromoActivity.class),
        started).setup().get();
    ImageView photo = content.findViewById(R.id.photo);
    idleUntil(() -> photo.getDrawable() != null);
    // The second entry of the full photo list, matching the tapped position.
    assertColour(PHOTO_COLOURS[1], photo.getDrawable());
    assertTrue(upShown(content));
    // Up goes to the parent that the manifest names.
    assertEquals(Gallery69228.class.getName(),
        content.getSupportParentActivityIntent().getComponent().getClassName());
  }

  private static boolean upShown(AndromoActivity activity) {
    // setDisplayHomeAsUpEnabled sets this bit in the action bar's display options.
    return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
  }

  /** Builds the context menu of a cell as a long press does. */
  private static ContextMenuBuilder contextMenu(Gallery69228 gallery, int position) {
    // createContextMenu fills this builder through the cell's own context-menu listener without
    // showing anything.
    ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
    RecyclerView grid = gallery.findViewById(R.id.recycler);
    grid.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    return menu;
  }

  /** Long-presses a cell and chooses the menu entry of a group: 1 wallpaper, 3 share. */
  private static void choose(Gallery69228 gallery, int position, int group) {
    ContextMenuBuilder menu = contextMenu(gallery, position);
    // Selects every item of the group in menu order; the gallery's menu holds one item for each
    // group.
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        gallery.onContextItemSelected(menu.getItem(i));
      }
    }
  }

  private static File savedCopy(String name) {
    // Copies are saved to an app folder under the public Pictures directory.
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "Monkey Wallpapers/" + name);
  }

  private static byte[] photoBytes(int position) throws Exception {
    // Raw asset bytes, compared with saved copies, written wallpapers and shared streams.
    String[] photos = RuntimeEnvironment.getApplication().getResources()
        .getStringArray(R.array.Gallery69228_photo_files);
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
        .open(GALLERY_FOLDER + photos[position])) {
      return in.readAllBytes();
    }
  }

  @Test
  public void longPressingAThumbnailOffersWallpaperAndShareForItsPosition() throws Exception {
    ContextMenuBuilder menu = contextMenu(startGallery(), 2);
    // Header, titles and group ids are what a long press shows; choose() matches groups 1 and 3.
    assertEquals("Photo", menu.getHeaderTitle());
    assertEquals(2, menu.size());
    assertEquals(1, menu.getItem(0).getGroupId());
    assertEquals("Set as wallpaper", menu.getItem(0).getTitle());
    assertEquals(3, menu.getItem(1).getGroupId());
    assertEquals("Share", menu.getItem(1).getTitle());
    // Both items carry the cell position, 2, as their item id.
    assertEquals(2, menu.getItem(0).getItemId());
    assertEquals(2, menu.getItem(1).getItemId());
  }

  @Test
  public void settingAWallpaperWithPermissionSavesACopyAndOffersSetAs() throws Exception {
    // Granted before start, so choosing the wallpaper saves at once with no dialog or request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    Gallery69228 gallery = startGallery();
    // The first copy's path already has a row, which is used again.
    media.paths.add(savedCopy("wallpaper.jpg").getPath());
    choose(gallery, 1, 1);
    // The first save takes the plain name.
    File copy = savedCopy("wallpaper.jpg");
    assertArrayEquals(photoBytes(1), Files.readAllBytes(copy.toPath()));
    List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // The latest broadcast asks the media scanner to index the new copy.
    Intent scan = broadcasts.get(broadcasts.size() - 1);
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    assertEquals(copy.getPath(), scan.getData().getPath());
    // The seeded path is row 0, so the attach URI ends in /0.
    assertSetAsOffered(gallery, 0);

    // wallpaper.jpg exists now, so a second save writes wallpaper1.jpg instead of overwriting.
    choose(gallery, 1, 1);
    assertArrayEquals(photoBytes(1), Files.readAllBytes(savedCopy("wallpaper1.jpg").toPath()));
    // No row had that path, so one was inserted for it.
    assertEquals(savedCopy("wallpaper1.jpg").getPath(), media.paths.get(1));
    // The inserted row got index 1, which the chooser's attach URI then carries.
    assertSetAsOffered(gallery, 1);
  }

  private static void assertSetAsOffered(Gallery69228 gallery, int mediaRow) {
    // Takes the next started activity off the queue, so each call checks a new chooser.
    Intent chooser = shadowOf(gallery).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Set as", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
    // The attach data is the media store URI of the given row, as MediaRows numbers it.
    assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaRow),
        attach.getData());
  }

  @Test
  public void withoutPermissionTheExplanationAsksForItAndAGrantGoesOn() throws Exception {
    // With the rationale flag on, an explanation dialog comes before any platform request.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    Gallery69228 gallery = startGallery();
    choose(gallery, 0, 1);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(gallery.getString(R.string.file_save_permission_request),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    // Cancel must close the dialog and ask for nothing.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertNull(shadowOf(gallery).getLastRequestedPermission());

    // Asked again, OK leads to the platform request with request code 2.
    choose(gallery, 0, 1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    assertArrayEquals(new String[]{ WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    // Drops starts queued so far, so assertSetAsOffered sees only what the grant causes.
    shadowOf(gallery).clearNextStartedActivities();
    // The grant must carry on the save for position 0 that was waiting on the permission.
    gallery.onRequestPermissionsResult(2, request.requestedPermissions,
        new int[]{ PackageManager.PERMISSION_GRANTED });
    assertArrayEquals(photoBytes(0), Files.readAllBytes(savedCopy("wallpaper.jpg").toPath()));
    assertSetAsOffered(gallery, 0);
  }

  @Test
  public void withoutPermissionOrExplanationItAsksAtOnceAndADenialDoesNothing() throws Exception {
    // No grant and no rationale: the request goes out directly, with no dialog.
    Gallery69228 gallery = startGallery();
    choose(gallery, 0, 1);
    assertNull(ShadowDialog.getLatestDialog());
    ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    // Lets the final check see only starts the denial might cause.
    shadowOf(gallery).clearNextStartedActivities();
    // A denial must leave no file and start nothing.
    gallery.onRequestPermissionsResult(2, request.requestedPermissions,
        new int[]{ PackageManager.PERMISSION_DENIED });
    assertFalse(savedCopy("wallpaper.jpg").exists());
    assertNull(shadowOf(gallery).getNextStartedActivity());
  }

  @Test
  @Config(shadows = WallpaperService.class)
  public void withNoAppForTheChooserTheWallpaperIsWrittenAndToastedOnce() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    // Starting an activity that nothing resolves now throws, as on a device with no app for the
    // chooser.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Gallery69228 gallery = startGallery();
    choose(gallery, 2, 1);
    // The photo's asset bytes reached the wallpaper service.
    assertArrayEquals(photoBytes(2), WallpaperService.written);
    // Nothing is toasted at write time; success waits for the change broadcast.
    assertEquals(0, ShadowToast.shownToastCount());
    // The change broadcast after this screen's own write brings the success toast.
    gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    // A later change that this screen did not cause shows nothing.
    gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  @Config(shadows = WallpaperService.class)
  public void aFailedWallpaperWriteSaysSoAndToastsNoSuccess() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // Makes every setStream throw, so the write fails.
    WallpaperService.failure = new IOException("no room");
    try {
      Gallery69228 gallery = startGallery();
      choose(gallery, 2, 1);
      // The failure is toasted at once, with no broadcast needed.
      assertEquals("Failed to set wallpaper", ShadowToast.getTextOfLatestToast());
      gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
      shadowOf(Looper.getMainLooper()).idle();
      // A change broadcast after a failed write adds no success toast, so only the failure toast
      // counts.
      assertEquals(1, ShadowToast.shownToastCount());
    } finally {
      // Cleared in finally because the field is static and would make later tests fail.
      WallpaperService.failure = null;
    }
  }

  @Test
  public void sharingOffersThePhotoThroughTheAppsOwnProvider() throws Exception {
    Gallery69228 gallery = startGallery();
    // Group 3 is Share, and cell 1 is the second photo, photo2.jpg.
    choose(gallery, 1, 3);
    Intent chooser = shadowOf(gallery).getNextStartedActivity();
    assertEquals("Share using", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The URI's path is the asset path under the provider's authority.
    assertEquals("content://velveria.monkey.wallpapers.provider.FileAssetProvider/"
        + GALLERY_FOLDER + "photo2.jpg", stream.toString());
    // The receiving app opens it as any content URI.
    try (InputStream in = gallery.getContentResolver().openInputStream(stream)) {
      // The stream yields the second photo's asset bytes unchanged.
      assertArrayEquals(photoBytes(1), in.readAllBytes());
    }
  }
}
