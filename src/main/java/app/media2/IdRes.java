package app.media2;

import com.priretor.yinyuetai.R;

public abstract class IdRes {
  /**
   * The player layout's view ids, assigned in the static block from R.
   */
  public static final int overlay;
  public static final int controls;
  public static final int seekBar;
  public static final int positionText;
  public static final int playPauseButton;
  public static final int statusText;
  public static final int castButton;
  public static final int variantButton;
  public static final int durationText;
  public static final int subtitleText;
  public static final int audioButton;
  public static final int subtitleButton;
  public static final int iconView;
  public static final int barFill;
  public static final int track;
  public static final int videoView;
  public static final int titleText;

  static {
    overlay = R.id.overlay;
    controls = R.id.controls;
    seekBar = R.id.seekBar;
    positionText = R.id.positionText;
    playPauseButton = R.id.playPauseButton;
    statusText = R.id.statusText;
    castButton = R.id.castButton;
    variantButton = R.id.variantButton;
    durationText = R.id.durationText;
    subtitleText = R.id.subtitleText;
    audioButton = R.id.audioButton;
    subtitleButton = R.id.subtitleButton;
    iconView = R.id.iconView;
    barFill = R.id.barFill;
    track = R.id.track;
    videoView = R.id.videoView;
    titleText = R.id.titleText;
  }
}
