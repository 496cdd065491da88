package app.lazy;

/**
 * Marks a lazy value that has not been computed yet; only INSTANCE exists.
 */
final class Uninitialized {
    static final Uninitialized INSTANCE = new Uninitialized();

    private Uninitialized() {
    }
}
