/*
 * Holds four int identifiers set in a static block, so callers read them at run time instead of
 * inlining them.
 */
package app.media2;

public abstract class DimenIds {
  public static final int pauseIcon;
  public static final int playIcon;
  public static final int brightnessIcon;
  public static final int volumeIcon;

  static {
    pauseIcon = 2131165275;
    playIcon = 2131165276;
    brightnessIcon = 2131165307;
    volumeIcon = 2131165310;
  }
}
