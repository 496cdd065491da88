/*
 * Holds one layout identifier, assigned in a static initializer at class load.
 */
package app.media2;

public abstract class ResourceIds {
  public static final int playerLayout;

  static {
    playerLayout = 2131427371;
  }
}
