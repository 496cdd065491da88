/*
 * Attaches a ViewTreeOwner to a view as a keyed tag under ViewTags.tagKey.
 */
package app.view;

import android.view.View;

public abstract class ViewExtensionsKt {
  public static final void setViewTag(View view, ViewTreeOwner owner) {
    view.setTag(ViewTags.tagKey, owner);
  }
}
