package velveria.monkey.wallpapers;

/**
 * Told which grid position the user tapped.
 */
public interface ItemClickListener {
  /**
   * The position is the tapped cell's adapter position, counted from 0.
   */
  void onPhotoSelected(int position);
}
