package velveria.monkey.wallpapers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. onCreate lays out the screen through the setContentView() hook and
 * sets up the action bar, with Up shown where the screen has a parent to go back to.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout goes first, so the subclass's views exist before the action bar is set up.
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    // The bar is null when the theme gives none, and then Up is left unset.
    if (actionBar != null && isToolbarEnabled()) {
      // Up goes to the parent activity that the manifest names.
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  /**
   * Called when the ad area may load again. The app shows no ads, so there is nothing to do here.
   */
  public void onDelayedAdLoad() {
  }

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isDetailActivity();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isParentReachable();

  protected abstract void setContentView();

  /**
   * Class names of the screens above this one. Empty for the app's root.
   */
  public abstract String[] getParentClassNamesArray();

  public static class NavigationHelper {

    /**
     * A screen can go Up when it names a parent screen.
     */
    public boolean isParentReachable(Activity activity, String navigationStyle) {
      // The cast throws for an activity that is not an AndromoActivity; navigationStyle is not
      // read.
      String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
      // A null or empty array marks a root screen, which shows no Up.
      return parents != null && parents.length > 0;
    }
  }
}
