/*
 * Exposes a single int layout identifier, assigned once when the class loads.
 */
package app.resources;

public abstract class LayoutIds {
  public static final int layoutId;

	static {
    layoutId = 2131558427;
	}
}
