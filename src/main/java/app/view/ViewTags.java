/*
 * Supplies the int key under which setViewTag stores a view's tree owner.
 */
package app.view;

public abstract class ViewTags {
  public static final int tagKey;
  
  static {
    tagKey = 2131230961;
  }
}
