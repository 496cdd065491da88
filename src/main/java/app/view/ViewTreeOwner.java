package app.view;

/**
 * An owner that ViewExtensionsKt.setViewTag stores on a view.
 */
public interface ViewTreeOwner {
}
