package app.media2;

public abstract class DimenIds {
  /**
   * Assigned in the static block, so these aren't compile-time constants and aren't inlined into
   * callers.
   */
  public static final int dimen0;
  public static final int dimen1;
  public static final int dimen2;
  public static final int dimen3;

  static {
    dimen0 = 2131165275;
    dimen1 = 2131165276;
    dimen2 = 2131165307;
    dimen3 = 2131165310;
  }
}
