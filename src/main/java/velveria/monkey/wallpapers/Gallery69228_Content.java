/*
 * Shows one full-size photo from the gallery's assets, picked by the "index_position" extra as an
 * index into the photo file array. The view's tag is set to the asset path before the shared
 * ImageCache is asked. A drawable that arrives later through ImageLoadCallback is applied only
 * while the view still carries that path. Up leads to the single parent class this screen names.
 */
package velveria.monkey.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Detail screen for one photo of the gallery: the full photo at the index position that the index
 * screen hands on. Up goes back to the index.
 */
public class Gallery69228_Content extends AndromoActivity {

  private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without the extra, the first entry of the array is shown; a position past the array's end
    // throws.
    int position = getIntent().getIntExtra("index_position", 0);
    String photoFile = "Gallery69228/gallery_512041_374273_69228/" +
      getResources().getStringArray(R.array.Gallery69228_photo_files)[position];
    ImageView photo = findViewById(R.id.photo);
    // Tagging before the cache call lets the callback tell whether the view still wants this path.
    photo.setTag(photoFile);
    BitmapDrawable drawable = ImageCache.getInstance(this).getDrawable(photoFile,
      new ImageLoadCallback(photo, photoFile));
    // Null means a background load was started; the callback sets the image once it ends.
    if (drawable != null) {
      photo.setImageDrawable(drawable);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Detail";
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
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_content_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return new String[]{ Gallery69228.class.getName() };
  }
}
