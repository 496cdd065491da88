/*
 * Singleton marker with a private constructor; its one instance prints as kotlin.Unit.
 */
package app.lazy;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
