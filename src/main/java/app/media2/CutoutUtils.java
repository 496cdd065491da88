/*
 * Writes the given display-cutout mode into the window layout parameters passed in.
 */
package app.media2;

import android.view.WindowManager;

public abstract class CutoutUtils {
  public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
    layoutParams.layoutInDisplayCutoutMode = mode;
  }
}
