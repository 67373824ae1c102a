package velveria.monkey.wallpapers;

/**
 * Says whether this build restricts features. No licence, purchase or trial is named anywhere in
 * the app, and this build restricts nothing.
 */
public final class FeatureGate {

  public static boolean isRestricted() {
    // Always false, so every caller takes the unrestricted path.
    return false;
  }
}
