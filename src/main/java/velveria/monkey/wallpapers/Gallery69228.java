/*
 * Shows a grid of bundled photo thumbnails and lets the user open a photo, set it as wallpaper, or
 * share it. The activity builds a PhotoAdapter whose view holders report taps to onPhotoSelected.
 * Each holder also builds a context menu in which the group ID picks the action and the item ID
 * carries the adapter position. The wallpaper action first obtains external-storage write
 * permission. setAsWallpaper then copies the asset into a public Pictures subfolder, registers it
 * in MediaStore and offers an attach-data chooser, falling back to writing the asset through
 * WallpaperManager. A receiver registered for the activity's lifetime shows a success toast when a
 * wallpaper change arrives while wallpaperChangePending is set.
 */
package velveria.monkey.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery69228 extends AndromoActivity implements ItemClickListener {

  /**
   * Shared by every instance; isParentReachable delegates to it.
   */
  private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
  protected RecyclerView photoList;
  PhotoAdapter adapter;
  protected RecyclerView.LayoutManager layoutManager;
  /**
   * Computed once when the class loads; the context menu, the view holder and setAsWallpaper all
   * read it, so it decides both whether the wallpaper item appears and whether the action runs.
   */
  private static boolean canSetWallpaper = !FeatureGate.isRestricted();
  private static boolean canShareFiles = true;
  /**
   * -1 means not yet read; onCreate fills it from SettingsReader.
   */
  int gridSetting           = -1;
  /**
   * Adapter position kept across the asynchronous permission request, so the result callback knows
   * which photo to use.
   */
  private int pendingPosition;
  private int savedPosition = -1;
  /**
   * Set to 2 just before asking for permission; onRequestPermissionsResult handles code 2 itself,
   * and the dialog listener reuses this value.
   */
  int permissionRequestCode;
  /**
   * Set just before a direct WallpaperManager write and cleared on failure, so a wallpaper change
   * started elsewhere shows no toast.
   */
  private boolean wallpaperChangePending = false;
  private final BroadcastReceiver wallpaperReceiver
    = new WallpaperChangeReceiver();
  private int itemSize = 0;
  /**
   * Column count and thumbnail edge in pixels, both worked out from the display in onCreate.
   */
  private int spanCount = 0;
  // 0 = list, 1 = grid
  private int layoutStyle = 1;

  /**
   * Receives ACTION_WALLPAPER_CHANGED once onCreate registers it. Resetting the flag after the
   * toast means one request yields at most one toast even if more broadcasts follow.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperChangePending) {
        Toast.makeText(context,
          R.string.wallpaper_set_successfully,
          Toast.LENGTH_LONG).show();
        wallpaperChangePending = false;
      }
    }
  }

  /**
   * Static and holding the activity explicitly, so the dialog callback can reach
   * requestPermissions and the current permissionRequestCode.
   */
  private static final class PermissionDialogListener implements DialogInterface.OnClickListener {
    final Gallery69228 activity;

    PermissionDialogListener(Gallery69228 gallery) {
      this.activity = gallery;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      switch(which) {
      // The negative button just closes. The positive button asks for the permission.
      case DialogInterface.BUTTON_NEGATIVE:
        return;
      case DialogInterface.BUTTON_POSITIVE:
        // Reuses the activity's code (2 after the wallpaper item), so the answer reaches the case
        // 2 branch of onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.activity.permissionRequestCode);
        return;
      default:
      }
    }
  }

  private Uri saveImageToGallery(int position, boolean forWallpaper) {
    String photoFile = photoAssetPath(position);
    Uri fileUri = null;
    File fp = null;
    if (photoFile != "") {
      fileUri = Uri.parse(photoFile);
    }
    if (fileUri != null) {
      String lastPathSegment = fileUri.getLastPathSegment();
      String ext = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
      if (forWallpaper) {
        if (lastPathSegment == null ||
                "".equals(lastPathSegment)) {
          lastPathSegment = "wallpaper";
          ext  = ".jpg";
        } else {
          ext = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
          lastPathSegment = "wallpaper";
        }
      } else {
        if (lastPathSegment == null ||
                "".equals(lastPathSegment)) {
          lastPathSegment = "image";
          ext  = ".jpg";
        }
      }

      File filePath = null;
      // From API 8 the platform supplies the public Pictures directory; older devices build the
      // same path by hand under the external storage root.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        filePath = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                File.separator + "Monkey Wallpapers");
      } else {
        filePath  = new File(
                Environment.getExternalStorageDirectory() +
                        File.separator + "Pictures" +
                        File.separator + "Monkey Wallpapers");
      }

      // A folder that cannot be created surfaces later as an IOException from the copy, which
      // makes this method return null.
      if (!filePath.exists()) {
        filePath.mkdirs();
      }

      String url = filePath.getAbsolutePath();
      if (url != null) {
        url = uniqueFileUrl(url, lastPathSegment, ext);
      }
      if (url != null) {
        fileUri = Uri.parse(url);
      } else {
        fileUri = null;
      }
      if (fileUri != null) {
        fp = new File(fileUri.getPath());
      }

      if (fp != null) {
        try {
          copyAssetToFile(getResources().getAssets().openFd(photoFile),
                  fp);
          // Indexing the new file lets setAsWallpaper find it in MediaStore by its path.
          sendBroadcast(
                  new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
        } catch (IOException e) {
          e.printStackTrace();
          // Null is how callers learn that the copy failed.
          fileUri = null;
        }
      }
    }
    return fileUri;
  }

  private static String uniqueFileUrl(String path,
                                          String baseNameWithoutExt,
                                          String ext) {
      File file;
      String name = baseNameWithoutExt + ext;
      file = new File(path, name);
      int count = 0;
      while (file.exists()) {
        count++;
        name = baseNameWithoutExt + count + ext;
        file = new File(path, name);
      }
      return "file://" + path + File.separator + name;
    }

    /**
     * Streams the asset in 8 KB chunks into toFile, creating or truncating it. Errors are printed
     * and rethrown so the caller can return null.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File toFile)
      throws IOException {
      InputStream in = null;
      OutputStream out = null;
      try {
        byte[] buffer = new byte[8192];
        in = new BufferedInputStream(afd.createInputStream());
        out = new BufferedOutputStream(new FileOutputStream(toFile));
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
          out.write(buffer, 0, bytesRead);
        }
      } catch (IOException ioException) {
        ioException.printStackTrace();
        throw ioException;
      } finally {
        // Closing the buffered output writes its last chunk, so an error at close is also rethrown
        // as a failed copy.
        try {
          if (in != null) {
            in.close();
          }
          if (out != null) {
            out.close();
          }
        } catch (IOException ioException) {
          ioException.printStackTrace();
          throw ioException;
        }
      }
    }

  /**
   * Maps an adapter position to the asset path of the full-size image in Gallery69228_photo_files;
   * an empty entry yields "". The position must lie inside the array, or the lookup throws
   * ArrayIndexOutOfBoundsException.
   */
  private String photoAssetPath(int position) {
    String[] photoFiles =
      this.getResources().getStringArray(R.array.Gallery69228_photo_files);
    String photoFile = "";
    if (!"".equals(photoFiles[position])) {
      photoFile =
        "Gallery69228/gallery_512041_374273_69228/" +
          photoFiles[position];
    }
    return photoFile;
  }

  /**
   * Does nothing unless canSetWallpaper is set. On API 9 and up, or when
   * WallpaperFallback.useChooser() returns true, it saves a copy and finds or creates its
   * MediaStore row. It then offers ACTION_ATTACH_DATA through a chooser, so the app the user picks
   * applies the wallpaper. Otherwise it writes the asset straight to WallpaperManager.
   * onContextItemSelected secures write permission before calling this.
   */
  private void setAsWallpaper(int position) {
    if (canSetWallpaper) {
      if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.GINGERBREAD ||
          WallpaperFallback.useChooser()) {
        if (canSetWallpaper) {
          String photoFile = photoAssetPath(position);
          if (photoFile != "") {
            // canSetWallpaper is true here, so the copy gets the wallpaper file name.
            Uri fileUri =
              saveImageToGallery(position, canSetWallpaper);
            // fileUri is null when no copy was saved.
            if (fileUri == null) {
              Toast.makeText(this, R.string.failed_to_set_wallpaper,
                Toast.LENGTH_LONG).show();
              return;
            }
            File wpFile = new File(fileUri.getPath());
            String wpPath = wpFile.getAbsolutePath();
            // Finds the MediaStore row whose DATA column equals the copy's absolute path, because
            // the chooser target is given a content URI, not a file path.
            Cursor cursor = getContentResolver().query(
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              new String[]{ MediaStore.Images.Media._ID },
              MediaStore.Images.Media.DATA + "=? ",
              new String[]{ wpPath }, null);
            Uri uri = null;
            // If the scanner has not indexed the file yet, the query finds nothing, so a row
            // pointing at the same path is inserted by hand.
            if (cursor != null && cursor.moveToFirst()) {
              int index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
              int mediaId = cursor.getInt(index);
              uri = Uri.withAppendedPath(
                      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
            } else if (wpFile.exists()) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, wpPath);
              uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (cursor != null) {
              cursor.close();
            }
            if (uri != null) {
              Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
              intent.setDataAndType(uri, "image/*");
              intent.putExtra("mimeType", "image/*");
              // Grants the receiving app access to the content URI; the chooser itself carries
              // FLAG_ACTIVITY_NEW_TASK.
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              Intent chooser = Intent.createChooser(intent,
                getString(R.string.set_as_chooser_title));
              chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              getActivityTitleForAnalytics();

              try {
                startActivity(chooser);
              } catch (ActivityNotFoundException ex) {
                // No app answered the chooser, so WallpaperFallback is used when available;
                // otherwise the asset stream is written to WallpaperManager directly.
                if (WallpaperFallback.isAvailable()) {
                  WallpaperFallback.launch(this);
                } else {
                  try {
                    if (photoFile != "") {
                      // Set before the write so the broadcast it triggers finds the flag true and
                      // the receiver shows the success toast.
                      wallpaperChangePending = true;
                      InputStream ins = getResources()
                        .getAssets().open(photoFile);
                      WallpaperManager wpManager =
                        WallpaperManager.getInstance(this);
                      try {
                        wpManager.setStream(ins);
                      } finally {
                        // Closed in finally so the asset stream is released even when setStream
                        // throws.
                        ins.close();
                      }
                      getActivityTitleForAnalytics();
                    }
                  } catch (IOException e) {
                    // Cleared on failure so a later unrelated wallpaper change shows no success
                    // toast.
                    wallpaperChangePending = false;
                    Toast.makeText(this,
                      R.string.failed_to_set_wallpaper,
                      Toast.LENGTH_LONG).show();
                  } catch (NullPointerException ignored) {
                  }
                }
              }
            }
          }
        }
      } else {
        // Used before API 9 when no chooser is configured: writes directly, with the same
        // pending-flag handling as the fallback above.
        String photoFile = photoAssetPath(position);
        if (photoFile != "") {
          try {
            wallpaperChangePending = true;
            InputStream ins = getResources().getAssets().open(photoFile);
            WallpaperManager wpManager =
              WallpaperManager.getInstance(this);
            try {
              wpManager.setStream(ins);
            } finally {
              ins.close();
            }
            getActivityTitleForAnalytics();
          } catch (IOException e) {
            wallpaperChangePending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper,
              Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  @Override
  public final void onPhotoSelected(int position) {
    try {
      // The detail screen is looked up by name at runtime; if that class cannot be found, the tap
      // does nothing.
      String className = "velveria.monkey.wallpapers." + "Gallery69228_Content";
      Class<?> photoView = Class.forName(className);
      Intent launchIntent = new Intent(this, photoView);
      // CLEAR_TOP returns to an existing detail activity in the task instead of stacking another;
      // index_position tells it which photo to show.
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      launchIntent.putExtra("index_position", position);
      ActivityLauncher.start(this, launchIntent);
    } catch (ClassNotFoundException ignored) {
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                               String permissions[],
                                               int[] grantResults) {
    switch (requestCode) {
      // Code 2 is the wallpaper request from onContextItemSelected. A grant resumes the deferred
      // action for pendingPosition, and a denial drops it without a message.
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(pendingPosition);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
          grantResults);
    }
  }

  /**
   * Items come from PhotoViewHolder.onCreateContextMenu: group 1 sets the wallpaper, group 3
   * shares, and the item ID is the adapter position of the pressed photo.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    // Items without an ID are left to the base class.
    int itemId = item.getItemId();
    // A holder no longer bound to the adapter reports NO_POSITION (-1) as the item ID, so such
    // items never reach the position-based actions.
    if (itemId == RecyclerView.NO_POSITION) {
      handled = super.onContextItemSelected(item);
    } else {
      switch (item.getGroupId()) {
        case 1:
          if (canSetWallpaper) {
            // Stored in fields because, when permission must be asked for, the action resumes
            // later in onRequestPermissionsResult.
            permissionRequestCode = 2;
            pendingPosition = itemId;
            if (android.support.v4.content.a_2.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
              // True after an earlier denial: an explanatory dialog is shown, and its positive
              // button makes the same request through PermissionDialogListener.
              if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                android.support.v7.app.c.a builder =
                    new android.support.v7.app.c.a(this);
                PermissionDialogListener dialogClickListener = new PermissionDialogListener(this);
                builder.b(getString(R.string.file_save_permission_request))
                  .a(dialogClickListener)
                  .b(dialogClickListener)
                  .a()
                  .show();
              } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestCode);
              }
            } else {
              setAsWallpaper(pendingPosition);
            }
          }

          handled = true;
          break;
        // Group 2 is consumed without any action.
        case 2:
          break;
        case 3:
          //Share
          if (canShareFiles) {
            Intent intent = null;
            if (canShareFiles) {
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("image/jpeg");
              // Shares the full-size asset, addressed by a content URI made of the package's
              // .provider.FileAssetProvider authority plus the asset path; an empty path leaves
              // intent null, so nothing starts.
              String photoFile = photoAssetPath(itemId);
              if (photoFile != "") {
                intent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("content://" +
                          "velveria.monkey.wallpapers" + ".provider.FileAssetProvider/" +
                          photoFile)
                );
                intent = Intent.createChooser(intent, getString(R.string.share_using));

              } else {
                intent = null;
              }
            }
            if (intent != null) {
              startActivity(intent);
              handled = true;
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
      }
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with unregisterReceiver in onDestroy, so wallpaper changes are heard for the
    // activity's whole lifetime.
    registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
    if (gridSetting == -1) {
      gridSetting = SettingsReader.getGridSetting(this);
    }

    setToolbarTitle(R.string.Gallery69228_activity_title);
    photoList = findViewById(R.id.recycler);
    if (photoList != null) {
      WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      // A first cell size is a third of the shorter side, then columns are rounded up to fill the
      // width. Example: 1000×1800 gives itemSize 333, spanCount 1000/333 = 3, and 3 < 3.003 raises
      // it to 4. A 1920×1080 display gives 360, then 5, raised to 6.
      itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
      spanCount =  display.getWidth() / itemSize;
      if (spanCount < (double) display.getWidth() / itemSize) {
        spanCount++;
      }
      // Recomputed so spanCount columns fill the width: the 1000-pixel example ends with 250-pixel
      // cells.
      itemSize =  display.getWidth() / spanCount ;
      photoList.setHasFixedSize(true);
      switch (layoutStyle) {
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, spanCount);
          break;
        default:
          layoutManager = new LinearLayoutManager(this);
          break;
      }
      photoList.setLayoutManager(layoutManager);
      // Each thumbnail becomes a square with itemSize as its side.
      adapter = new PhotoAdapter(this, itemSize, this);
      if (layoutStyle == 1) {
        // Spacing between cells is added only for the grid layout.
        photoList.addItemDecoration(new SpacingItemDecoration(this, 4.0f));
      }
      photoList.setAdapter(adapter);
    }
    LinearLayout linearLayoutContentAd = findViewById(R.id.contentAdLayout);
    // The same content ad load runs again from onDelayedAdLoad.
    AdLoader.loadContentAd(this, linearLayoutContentAd);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout linearLayoutContentAd = findViewById(R.id.contentAdLayout);
    AdLoader.loadContentAd(this, linearLayoutContentAd);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Must match the registerReceiver in onCreate; unregistering a receiver that is not registered
    // throws IllegalArgumentException.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
      return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Index";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Gallery69228_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared NavigationHelper, passing this activity and "material".
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected void setContentView() {
      setContentView(R.layout.photo_index_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Supplies one cell per entry in Gallery69228_photo_index_files, a separate array from the one
   * photoAssetPath reads. Menu actions reuse the cell position, so entries in both arrays must
   * line up.
   */
  public static final class PhotoAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;

    private ImageCache imageCache = null;
    Resources resources;
    String[] photoFiles;
    private int thumbSize;
    private ItemClickListener clickListener;
    int arrayResId = R.array.Gallery69228_photo_index_files;

    public PhotoAdapter(Context context, int size, ItemClickListener clickListener) {
      inflater = LayoutInflater.from(context);
      // Cache shared through getInstance; it either returns a drawable at once or takes the
      // callback for a later load.
      imageCache = ImageCache.getInstance(context);
      resources = context.getResources();
      photoFiles = resources.getStringArray(arrayResId);
      thumbSize = size;
      this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
      return photoFiles.length;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
      PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
      if (photoViewHolder != null) {
        if (photoViewHolder.thumbnail != null) {
          String photoFile = "Gallery69228/gallery_512041_374273_69228/" +
            photoFiles[position];
          ImageLoadCallback delayLoad = new ImageLoadCallback(
            photoViewHolder.thumbnail, photoFile);
          // The tag holds the path while the image is pending. A drawable already in the cache is
          // shown at once and the tag is cleared; recycled holders get a fresh tag on each bind.
          photoViewHolder.thumbnail.setTag(photoFile);
          BitmapDrawable thumbnail = imageCache.getDrawable(photoFile, delayLoad);

          if (thumbnail != null) {
            photoViewHolder.thumbnail.setImageDrawable(thumbnail);
            photoViewHolder.thumbnail.setTag(null);
          }
        }
      }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
      // Inflate a new view from XML
      View photoView = LayoutInflater.from(parent.getContext()).inflate(
              R.layout.index_grid_entry, parent, false);
      // thumbSize passes to each holder, which fixes its thumbnail to a size×size square.
      return new PhotoViewHolder(photoView, thumbSize, clickListener);
    }

    public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                                  implements View.OnClickListener,
                                             View.OnCreateContextMenuListener {
      ImageView thumbnail = null;
      private ItemClickListener clickListener;
      public PhotoViewHolder(View view, int size, ItemClickListener clickListener) {
        super(view);
        this.clickListener = clickListener;
        view.setOnClickListener(this);
        thumbnail = view.findViewById(R.id.thumbnail);
        // The context menu is attached only when at least one action is enabled, so with both off
        // a long press opens nothing.
        if (Gallery69228.canSetWallpaper || Gallery69228.canShareFiles) {
          view.setOnCreateContextMenuListener(this);
        }
        if (thumbnail != null) {
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }
      }

      @Override
      public final void onClick(View v) {
        if (clickListener != null) {
          // Reads the position at tap time, so it stays correct after items move; it is
          // NO_POSITION if the holder is no longer bound.
          int currentPosition = this.getAdapterPosition();
          clickListener.onPhotoSelected(currentPosition);
        }
      }

      @Override
      public final void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
        int currentPosition = this.getAdapterPosition();
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (Gallery69228.canSetWallpaper) {
          // The group ID selects the action in onContextItemSelected and the item ID carries the
          // position; order 0 keeps the items in the order they are added.
          menu.add(1, currentPosition, 0, R.string.photo_context_menu_wallpaper);
        }

        if (Gallery69228.canShareFiles) {
          menu.add(3, currentPosition, 0, R.string.photo_context_menu_share);
        }
      }
    }
  }
}
